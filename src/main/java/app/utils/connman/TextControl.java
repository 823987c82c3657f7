package app.utils.connman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * Definition of a view: its name, source, pipeline and further options.
 */
public class TextControl implements Comparable {
    public String name = "";

    public String viewOn = null;

    public List pipeline = new ArrayList();

    public Map options = new HashMap();

    public int compareByName(TextControl other) {
        return this.name.compareTo(other.name);
    }

    /**
     * Returns the full document descriptor for this collection.
     *
     * @return The document
     */
    public Document toDocument() {

        final Document result = new Document().append("create", name)
                .append("viewOn", viewOn)
                .append("pipeline", pipeline);
        // Options are added after the fixed keys, so an option named create, viewOn or pipeline
        // would overwrite them.
        result.putAll(options);

        return result;
    }

    public static TextControl fromDocument(Document collection) {

        final TextControl control = new TextControl();
        for (final Map.Entry<String, Object> e : collection.entrySet()) {
            final String key = e.getKey();
            switch(key) {
            case "create":
                control.name = (String)e.getValue();
                break;
            case "viewOn":
                control.viewOn = (String)e.getValue();
                break;
            case "pipeline":
                control.pipeline = (List)e.getValue();
                break;
            default:
                control.options.put(e.getKey(), e.getValue());
                break;
            }
        }
        return control;
    }

    @Override
    public int compareTo(Object o) {
        return compareByName((TextControl)o);
    }
}
