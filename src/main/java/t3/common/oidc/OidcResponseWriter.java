/*
 * Static helpers that finish a Jetty response with a UTF-8 HTML body. One sends a 308 redirect
 * with a Location header and a link page, one a 500 error page, and one a 200 success page. Each
 * sets the status and headers first, then hands the whole body to one final write that completes
 * the given callback.
 */
package t3.common.oidc;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;

import org.apache.http.entity.ContentType;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class OidcResponseWriter {

    public static void writeRedirect(Response resp, Callback cbk, String newUrl) {
        String html = "<html><body>Redirecting to <a href=\"" + newUrl + "\">" + newUrl + "</a></body></html>";
        ByteBuffer buffer = UTF_8.encode(html);
        // 308 tells the client to repeat the same method at the new location, unlike 302.
        resp.setStatus(HttpStatus.PERMANENT_REDIRECT_308);
        HttpFields.Mutable headers = resp.getHeaders();
        headers.put("Location", newUrl);
        headers.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(UTF_8).toString());
        // The length is the encoded byte count, not the character count, so a non-ASCII character
        // such as "é" counts as 2.
        headers.put(HttpHeader.CONTENT_LENGTH, String.valueOf(buffer.remaining()));
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        // The true flag marks this as the last write and ends the response; the callback is told
        // when the write completes or fails.
        resp.write(true, buffer, cbk);
    }

    public static void writeError(Response resp, Callback cbk, String msg) {
        ByteBuffer buffer = UTF_8.encode(msg);
        HttpFields.Mutable headers = resp.getHeaders();
        resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
        headers.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(UTF_8).toString());
        headers.put(HttpHeader.CONTENT_LENGTH, String.valueOf(buffer.remaining()));
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        resp.write(true, buffer, cbk);
    }

    public static void writeSuccess(Response resp, Callback cbk, String msg) {
        ByteBuffer buffer = UTF_8.encode(msg);
        HttpFields.Mutable headers = resp.getHeaders();
        resp.setStatus(HttpStatus.OK_200);
        headers.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(UTF_8).toString());
        headers.put(HttpHeader.CONTENT_LENGTH, String.valueOf(buffer.remaining()));
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        resp.write(true, buffer, cbk);
    }
}
