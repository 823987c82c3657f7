/*
 * Builds XStream instances limited to the program's own packages by wildcard. Each write and read
 * makes a new instance through createXStream(), so every call carries that permission list.
 */
package t3.utils;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * XML (de)serialization with XStream, allowed to handle the program's own types and the standard
 * Java collections.
 */
public final class XmlSerializer {
    /**
     * In XStream wildcards "**" matches a package and all packages below it.
     */
    private static final String[] OWN_TYPES = { "t3.**", "app.**", "eldanex.**", "secure.**", "utils.**", "report.**" };

    private XmlSerializer() {
    }

    public static XStream createXStream() {
        XStream xStream = new XStream();
        xStream.allowTypesByWildcard(OWN_TYPES);
        return xStream;
    }

    public static String toXmlString(Object value) {
        return createXStream().toXML(value);
    }

    public static void write(Object value, OutputStream out) {
        createXStream().toXML(value, out);
    }

    public static Object fromXML(InputStream in) {
        return createXStream().fromXML(in);
    }
}
