/*
 * Reads the whole body of a URL as UTF-8 text with commons-io, and closes the stream when done.
 */
package app.platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class DefaultUrlReader
        implements UrlReader {
    @Override
    public String readUrl(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
