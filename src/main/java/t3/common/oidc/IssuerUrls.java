package t3.common.oidc;

/**
 * Where an OIDC issuer publishes its discovery document.
 */
public final class IssuerUrls {
    private static final String DISCOVERY_PATH = "/.well-known/openid-configuration";

    private IssuerUrls() {
    }

    public static String toDiscoveryUrl(String issuer) {
        // A single trailing '/' is dropped, so the path is not joined with a double slash.
        String base = issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer;
        return base + DISCOVERY_PATH;
    }
}
