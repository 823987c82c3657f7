/*
 * XStream converter that writes a server endpoint as VERSION, host, port and tags child nodes and
 * reads it back into a new endpoint. Reading skips the first child whatever its name, then matches
 * the remaining children by name. It also accepts serverHost and serverPort, ignores isPreferred
 * and logs any other node. The host and sharded subclasses reuse writing and wrap the result of
 * reading.
 */
package app.utils.connman.server;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

import org.pmw.tinylog.Logger;

/**
 * Basic Server Description converter.
 */
public class ServerDescriptionConverter implements Converter {

    protected ServerDescriptionConverter() {}

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

        final ReplicaSetMember item = (ReplicaSetMember) source;
        // The schema version goes first because reading discards the first child.
        writer.startNode("VERSION");
            writer.setValue(ReplicaSetMember.schemaVersion.toString());
        writer.endNode();
        writer.startNode("host");
            writer.setValue(item.getHost());
        writer.endNode();
        writer.startNode("port");
            // Port and tags are written through the context so that XStream applies its own
            // converters for Integer and Map.
            context.convertAnother(item.getPort());
        writer.endNode();
        writer.startNode("tags");
            context.convertAnother(item.tags);
        writer.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

        final ReplicaSetMember item = new ReplicaSetMember();
        // skip the VERSION node
        reader.moveDown();
            // This only moves the reader past the node; the value is not checked, so a document
            // without a leading version node loses its first real field.
            reader.getValue();
        reader.moveUp();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            switch (reader.getNodeName()) {
            case "host":
            case "serverHost":
                item.setHost(reader.getValue());
                break;
            case "port":
            case "serverPort":
                try {
                    // On a bad port value the error is logged and the endpoint keeps its default
                    // port of 27017.
                    item.setPort((Integer) context.convertAnother(item, Integer.class));

                } catch(ConversionException | NumberFormatException nfe) {
                    Logger.error(nfe, "While importing {0} with port value {1}", this.getClass(), reader.getValue());
                }
                break;
            case "tags":
                final Object obj = context.convertAnother(item, Map.class);
                // A tags node that does not convert to a map leaves the empty default map in
                // place.
                if (obj instanceof Map) {
                    item.setTags((Map)obj);
                } else {
                    Logger.error("Unmarshal exception during tags conversion.");
                }
                break;
            case "isPreferred":
                break;
            default:
                Logger.debug("Read unsupported value: {0}:{1}", reader.getNodeName(), reader.getValue());
                break;
            }
            reader.moveUp();
        }

        return item;
    }

    @Override
    public boolean canConvert(Class clazz) {
        return clazz.equals(ReplicaSetMember.class);
    }
}
