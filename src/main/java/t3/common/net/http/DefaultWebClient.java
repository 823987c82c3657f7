/*
 * Builds a JDK HttpRequest for each verb through one private helper and wraps it with a single
 * shared HttpClient in a WebRequest; nothing is sent here. Bodies are strings or empty, and only
 * the form post sets a Content-Type.
 */
package t3.common.net.http;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@link WebClient} on the JDK's HTTP client; redirects are followed.
 */
class DefaultWebClient implements WebClient {
    /**
     * One static client serves every instance and request, so its connections can be reused.
     * NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private WebRequest request(String method, URI uri, BodyPublisher body, String contentType) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).method(method, body);
        // A null content type leaves the header unset, which is the case for every verb but the
        // form post.
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        return new WebRequest(CLIENT, builder.build());
    }

    @Override
    public WebRequest get(URI uri) {
        return request("GET", uri, BodyPublishers.noBody(), null);
    }

    @Override
    public WebRequest delete(URI uri) {
        return request("DELETE", uri, BodyPublishers.noBody(), null);
    }

    @Override
    public WebRequest postForm(URI uri, Map map) {
        // Each entry becomes key=value with both sides UTF-8 URL-encoded, joined by &, in the
        // map's own iteration order. For example, {q: "a b"} gives q=a+b, and a null key or value
        // is encoded as the text "null".
        String form = ((Map<?, ?>) map).entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        return request("POST", uri, BodyPublishers.ofString(form), "application/x-www-form-urlencoded");
    }

    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    @Override
    public WebRequest post(URI uri, String body) {
        return request("POST", uri, BodyPublishers.ofString(body), null);
    }

    @Override
    public WebRequest head(URI uri) {
        return request("HEAD", uri, BodyPublishers.noBody(), null);
    }

    @Override
    public WebRequest put(URI uri, String body) {
        return request("PUT", uri, BodyPublishers.ofString(body), null);
    }

    @Override
    public WebRequest patch(URI uri, String body) {
        return request("PATCH", uri, BodyPublishers.ofString(body), null);
    }
}
