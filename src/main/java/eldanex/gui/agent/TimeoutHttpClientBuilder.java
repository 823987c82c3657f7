package eldanex.gui.agent;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;

import java.time.Duration;

import okhttp3.OkHttpClient;

/**
 * Adapter: Implements LangChain4j's HttpClientBuilder but internally uses OkHttpClient.Builder
 * with timeout configurations.
 */
public class TimeoutHttpClientBuilder implements HttpClientBuilder {

    /**
     * Defaults: 10 seconds to connect, 60 seconds to read a response.
     */
    private Duration connectTimeoutValue = Duration.ofSeconds(10);
    private Duration readTimeoutValue = Duration.ofSeconds(60);
    /**
     * Exposed through the getter, so callers can alter the same builder that build uses.
     */
    private final OkHttpClient.Builder builder;

    public OkHttpClient.Builder getBuilder() {
        return builder;
    }

    /**
     * Constructor receives a pre-created OkHttpClient.Builder, such as one with SSL/proxy configured
     */
    public TimeoutHttpClientBuilder(OkHttpClient.Builder builder) {
        this.builder = builder;
        // Apply default timeouts to the builder immediately
        this.builder.connectTimeout(connectTimeoutValue);
        this.builder.readTimeout(readTimeoutValue);
    }

    @Override
    public Duration connectTimeout() {
        return connectTimeoutValue;
    }

    @Override
    public Duration readTimeout() {
        return readTimeoutValue;
    }

    @Override
    public HttpClientBuilder connectTimeout(final Duration timeout) {
        // The stored value and the OkHttp builder are kept in step so the getters report what
        // build will apply.
        this.connectTimeoutValue = timeout;
        this.builder.connectTimeout(timeout);
        return this;
    }

    @Override
    public HttpClientBuilder readTimeout(final Duration timeout) {
        this.readTimeoutValue = timeout;
        this.builder.readTimeout(timeout);
        return this;
    }

    /**
     * Build the HttpClient using the OkHttp.Builder, and wrap it with an adapter.
     */
    @Override
    @SuppressWarnings("resource")
    public HttpClient build() {
        // Each call builds a new client from the same builder; clients built earlier keep their
        // settings.
        return new OkHttpClientAdapter(this.builder.build());
    }

}
