package t3.common.net.http;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * An HTTP client: each method prepares a request to the URI, sent by {@link WebRequest#execute()}.
 */
public interface WebClient {

    /**
     * A client that sends requests over the network.
     */
    static WebClient create() {
        // Each call builds a new DefaultWebClient, but all of them share one JDK HttpClient.
        return new DefaultWebClient();
    }

    WebRequest get(URI uri) throws IOException;

    WebRequest delete(URI uri) throws IOException;

    /**
     * A POST of the map's entries as an URL-encoded form.
     */
    WebRequest postForm(URI uri, Map map) throws IOException;

    /**
     * The body is sent as given, with no Content-Type header.
     */
    WebRequest post(URI uri, String body) throws IOException;

    WebRequest head(URI uri) throws IOException;

    WebRequest put(URI uri, String body) throws IOException;

    WebRequest patch(URI uri, String body) throws IOException;
}
