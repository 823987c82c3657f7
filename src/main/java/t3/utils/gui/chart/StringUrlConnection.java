package t3.utils.gui.chart;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.net.URLConnection;

/**
 * A URLConnection with a InputStream to return the provided String with
 * the getInputStream call.
 * Does not handle additional request information such as cookies, headers,
 * etc.
 */
class StringUrlConnection extends URLConnection {

    private final String content;

    /**
     * Creates a new instance of StringUrlConnection
     */
    public StringUrlConnection(URL url, String content) {
        // The URL is only stored. The content does not depend on it.
        super(url);
        this.content = content;
    }

    /**
     * This does nothing as the content is already available
     */
    @Override
    public void connect() throws IOException {
    }

    @Override
    public InputStream getInputStream() throws IOException {
      // Each call returns a fresh stream from the start of the content. The stream holds the
      // content encoded as UTF-8.
      return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }
}
