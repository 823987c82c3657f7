/*
 * A WebClient whose every request method (get, delete, postForm, post, head, put and patch) throws
 * an IOException with the same message instead of returning a WebRequest. Any caller given this
 * client therefore fails while building the request and must handle that checked exception.
 */
package t3.common.http.unsupported;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import t3.common.net.http.WebClient;
import t3.common.net.http.WebRequest;

/**
 * HTTP client that refuses every request.
 */
public class UnsupportedHttpClient implements WebClient {

    @Override
    public WebRequest get(URI uri) throws IOException {
        // No WebRequest is ever created, so no caller ever reaches execute() through this client.
        throw new IOException("Request intentionally not supported");
    }

    @Override
    public WebRequest delete(URI uri) throws IOException {
        throw new IOException("Request intentionally not supported");
    }

    @Override
    public WebRequest postForm(URI uri, Map map) throws IOException {
        throw new IOException("Request intentionally not supported");
    }

    @Override
    public WebRequest post(URI uri, String str) throws IOException {
        throw new IOException("Request intentionally not supported");
    }

    @Override
    public WebRequest head(URI uri) throws IOException {
        throw new IOException("Request intentionally not supported");
    }

    @Override
    public WebRequest put(URI uri, String str) throws IOException {
        throw new IOException("Request intentionally not supported");
    }

    @Override
    public WebRequest patch(URI uri, String str) throws IOException {
        throw new IOException("Request intentionally not supported");
    }
}
