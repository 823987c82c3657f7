/*
 * Returns the content at a URL as a String; ServiceLocator installs DefaultUrlReader by default.
 */
package app.platform;

import java.io.IOException;
import java.net.URL;

public interface UrlReader {
    String readUrl(URL url) throws IOException;
}
