package t3.utils.json;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import app.utils.document.CommandField;
import app.utils.document.KeyedDocument;
import t3.utils.convert.DocumentConverter;

/**
 * Renders document nodes as relaxed extended JSON.
 */
public class JsonWriter {
    /**
     * Relaxed mode writes most numbers as plain JSON numbers rather than as typed wrappers.
     */
    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED)
            .build();

    /**
     * A document renders as itself; any other node as a one-field document of its name and value,
     * e.g. {"qty": 5}.
     */
    public String write(CommandField field) {
        Document document = field instanceof KeyedDocument
                ? DocumentConverter.toDocument((KeyedDocument) field)
                : new Document(field.getName(), DocumentConverter.toValue(field));
        return document.toJson(SETTINGS);
    }

    /**
     * A value as text: a string as it is, any other value as relaxed JSON, e.g. 5 or {"a": 1}.
     */
    public String format(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        String json = new Document("v", value).toJson(SETTINGS);
        // Wraps the value in a one-field document, then cuts off the prefix and the closing brace.
        // E.g. 5 gives {"v": 5}, which is cut to 5.
        return json.substring("{\"v\": ".length(), json.length() - 1);
    }
}
