package eldanex.gui.agent;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Adapter: Wraps an OkHttpClient to implement LangChain4j's HttpClient interface.
 * This allows LangChain4j to use OkHttpClient behind the scenes.
 */
@SuppressWarnings("ConstantConditions")
public class OkHttpClientAdapter implements HttpClient {

    /**
     * Shared by all calls; OkHttp clients hold connection pools, so one instance is reused.
     */
    private final OkHttpClient client;

    public OkHttpClientAdapter(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Execute a synchronous HTTP request using OkHttp.
     * Converts LangChain4j's HttpRequest to OkHttp Request and back.
     *
     * @param request LangChain4j HttpRequest
     * @return SuccessfulHttpResponse
     */
    @Override
    @SuppressWarnings("resource")
    public SuccessfulHttpResponse execute(HttpRequest request) {
        Request okHttpRequest = toOkHttpRequest(request);
        // try-with-resources closes the response and its connection even when the status check
        // throws.
        try (Response response = client.newCall(okHttpRequest).execute()) {
            // The body is read in full before the status check so error messages can include it.
            String responseBody = response.body() != null ? response.body().string() : "";

            // Non-2xx statuses surface as unchecked exceptions, not as a response object.
            if (!response.isSuccessful()) {
                throw new RuntimeException("HTTP request failed with status code " + response.code() +
                        ". Response body: " + responseBody);
            }

            return SuccessfulHttpResponse.builder()
                    .statusCode(response.code())
                    .headers(response.headers().toMultimap())
                    .body(responseBody)
                    .build();
        } catch (IOException e) {
            throw new RuntimeException("Network request failed", e);
        }
    }

    /**
     * Execute a streaming HTTP request using OkHttp, suitable for Server-Sent Events (SSE).
     *
     * @param request LangChain4j HttpRequest
     * @param parser Server-Sent Event parser
     * @param listener Server-Sent Event listener
     */
    @Override
    @SuppressWarnings("resource")
    public void execute(HttpRequest request, ServerSentEventParser parser, ServerSentEventListener listener) {
        Request okHttpRequest = toOkHttpRequest(request);
        // Streaming here still runs on the calling thread and blocks until the stream ends.
        try (Response response = client.newCall(okHttpRequest).execute()) {
            if (!response.isSuccessful()) {
                String errorBody = response.body() != null ? response.body().string() : "";
                listener.onError(new RuntimeException("Streaming failed: " + response.code() + " " + errorBody));
                return;
            }

            final ResponseBody body = response.body();
            if (body == null) {
                listener.onClose();
                return;
            }

            // A parse error is reported to the listener, and onClose still follows it.
            try (InputStream inputStream = body.byteStream()) {
                parser.parse(inputStream, listener);
            } catch (Exception e) {
                listener.onError(e);
            }

            listener.onClose();

        } catch (IOException e) {
            listener.onError(e);
        }
    }

    /**
     * Converts a LangChain4j HttpRequest to an OkHttp Request.
     */
    private Request toOkHttpRequest(HttpRequest request) {
        Request.Builder builder = new Request.Builder().url(request.url());

        // Add headers
        request.headers().forEach((name, values) ->
                values.forEach(value -> builder.addHeader(name, value))
        );

        // Add body
        RequestBody body = null;
        if (request.body() != null) {
            // Get content type from headers, default to "application/json"
            List<String> contentTypeList = request.headers().get("Content-Type");
            // Only the first Content-Type header is used; without one the body is sent as JSON.
            String contentTypeStr = (contentTypeList != null) ? contentTypeList.get(0) : "application/json";
            body = RequestBody.create(request.body(), MediaType.parse(contentTypeStr));
        } else if ("POST".equalsIgnoreCase(request.method().name()) || "PUT".equalsIgnoreCase(request.method().name())) {
            body = RequestBody.create(new byte[0], null);
        }

        builder.method(request.method().name(), body);
        return builder.build();
    }

    /**
     * Returns the underlying OkHttpClient instance.
     * This is needed for providers like AzureOpenAiChatModel that require an Azure HttpClient,
     * but we want to reuse our configured OkHttpClient.
     *
     * @return The original OkHttpClient.
     */
    public OkHttpClient getOkHttpClient() {
        return client;
    }

}
