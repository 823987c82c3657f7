package t3.eldanex.gui.ai;

import com.azure.core.http.ProxyOptions;

import java.security.KeyStore;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Authenticator;
import okhttp3.Credentials;

/**
 * TLS trust and proxy sign-in for the HTTP client of the AI chat.
 */
public final class NetworkHelper {
    private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

    private NetworkHelper() {
    }

    /**
     * @return a factory of the Java runtime's trusted certificates
     */
    public static TrustManagerFactory createTrustManagerFactory() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the Java runtime's default trusted certificates.
        factory.init((KeyStore) null);
        return factory;
    }

    public static SSLContext createSslContext(TrustManagerFactory factory) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // No client key managers, and the default source of randomness.
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    /**
     * @return an authenticator that signs in to the proxy with its user name and password, when it
     *         has a user name
     */
    public static Optional<Authenticator> getProxyAuthenticator(ProxyOptions options) {
        // Without a user name no authenticator is given, so no sign-in to the proxy is attempted.
        if (options.getUsername() == null) {
            return Optional.empty();
        }
        // A missing password is sent as empty; the result is the "Basic" header value of user name
        // and password.
        String credentials = Credentials.basic(options.getUsername(), options.getPassword() == null ? "" : options.getPassword());
        return Optional.of((route, response) -> {
            // A request already refused with the credentials is not tried again.
            if (credentials.equals(response.request().header(PROXY_AUTHORIZATION))) {
                // Returning null gives up and hands the proxy's refusal to the caller.
                return null;
            }
            return response.request().newBuilder().header(PROXY_AUTHORIZATION, credentials).build();
        });
    }
}
