package eldanex.gui.agent;

import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpClientProvider;
import com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;

import okhttp3.OkHttpClient;

/**
 * A provider that creates an Azure SDK HttpClient from an existing OkHttpClient instance,
 * preserving all custom configurations (e.g., SSL, Proxy, Timeouts).
 */
public class OkHttpClientProvider implements HttpClientProvider {

    // The single OkHttpClient instance, containing all custom settings.
    private final OkHttpClient okHttpClient;

    /**
     * @param adapter The adapter built by TimeoutHttpClientBuilder.
     */
    public OkHttpClientProvider(OkHttpClientAdapter adapter) {
        // Extract the real OkHttpClient that has all the custom configurations.
        this.okHttpClient = adapter.getOkHttpClient();
    }

    /**
     * Each call wraps the same OkHttpClient, so SSL, proxy and timeouts are shared by every Azure
     * client created.
     */
    @Override
    public HttpClient createInstance() {
        // Create an Azure-compatible HttpClient, but reuse the SAME OkHttpClient instance.
        return new OkHttpAsyncHttpClientBuilder(this.okHttpClient).build();
    }
}
