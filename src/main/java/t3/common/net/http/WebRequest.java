package t3.common.net.http;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * A prepared HTTP request; nothing is sent before {@link #execute()}.
 */
public class WebRequest {
    private final HttpClient client;
    private final HttpRequest request;

    WebRequest(HttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Sends the request and waits for the whole answer. Any status is returned; only a failure to
     * reach the server throws.
     */
    public WebResponse execute() throws IOException {
        try {
            // The whole body is read into one string, decoded by the response's charset, or UTF-8
            // when none is given.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return new WebResponse(response.statusCode(), response.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption, then reports it
            // as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + request.uri(), e);
        }
    }
}
