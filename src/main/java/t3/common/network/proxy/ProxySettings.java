package t3.common.network.proxy;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.Configuration;

/**
 * The proxy that outside services are reached through, as the environment configures it
 * (HTTPS_PROXY, HTTP_PROXY, or the Java proxy properties with java.net.useSystemProxies).
 */
public class ProxySettings {

    /**
     * @return the proxy, or null for a direct connection
     */
    public ProxyOptions getProxyOptions() {
        // Read again on every call; nothing is cached here.
        return ProxyOptions.fromConfiguration(Configuration.getGlobalConfiguration());
    }
}
