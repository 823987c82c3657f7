/*
 * Holds the status code and the whole body of an HTTP answer as immutable values.
 */
package t3.common.net.http;

/**
 * The status and body of an HTTP answer.
 */
public class WebResponse {
    private final int statusCode;
    private final String body;

    WebResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Only the number is used, so 404 gives "HTTP 404"; no reason phrase is looked up.
     */
    public String getStatusText() {
        return "HTTP " + statusCode;
    }

    public String getBody() {
        return body;
    }
}
