package t3.utils;

import com.thoughtworks.xstream.XStream;

/**
 * Settings for reading files that another version of the program may have written.
 */
public final class XStreamConfig {
    private XStreamConfig() {
    }

    /**
     * Elements that no field matches are skipped rather than failing the whole read.
     */
    public static void configure(XStream xStream) {
        xStream.ignoreUnknownElements();
    }
}
