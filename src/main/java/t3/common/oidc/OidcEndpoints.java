/*
 * Immutable holder of client id, authorization URL, token URL and scope. Building starts from
 * empty(), where every field is null, and each with method returns a new instance with one field
 * replaced.
 */
package t3.common.oidc;

public class OidcEndpoints {
    private final String clientId;
    private final String authUrl;
    private final String tokenUrl;
    private final String scope;

    /**
     * Example: empty().withClientId("c").withScope("s") yields clientId "c", scope "s" and null
     * URLs; the intermediate instances stay unchanged.
     */
    public OidcEndpoints withClientId(String clientId) {
        return new OidcEndpoints(clientId, this.authUrl, this.tokenUrl, this.scope);
    }

    public OidcEndpoints withAuthUrl(String authUrl) {
        return new OidcEndpoints(this.clientId, authUrl, this.tokenUrl, this.scope);
    }

    public OidcEndpoints withTokenUrl(String tokenUrl) {
        return new OidcEndpoints(this.clientId, this.authUrl, tokenUrl, this.scope);
    }

    public OidcEndpoints withScope(String scope) {
        return new OidcEndpoints(this.clientId, this.authUrl, this.tokenUrl, scope);
    }

    public static OidcEndpoints empty() {
        return new OidcEndpoints(null, null, null, null);
    }

    private OidcEndpoints(String clientId, String authUrl, String tokenUrl, String scope) {
        this.clientId = clientId;
        this.authUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getScope() {
        return scope;
    }
}
