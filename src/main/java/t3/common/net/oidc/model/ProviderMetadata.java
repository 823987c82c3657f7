package t3.common.net.oidc.model;

/**
 * The identity provider's endpoints and scopes from its discovery document, or the error that kept
 * them from being read.
 */
public class ProviderMetadata {
    /**
     * Shared empty array, so getScopes never returns null.
     */
    private static final String[] NO_SCOPES = new String[0];

    private String error;
    private String authorizationUrl;
    private String deviceAuthorizationUrl;
    private String tokenUrl;
    private String[] scopes = NO_SCOPES;

    public ProviderMetadata() {
    }

    /**
     * Here every endpoint stays null, so callers must check getError first.
     */
    public ProviderMetadata(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    public String getDeviceAuthorizationUrl() {
        return deviceAuthorizationUrl;
    }

    public void setDeviceAuthorizationUrl(String deviceAuthorizationUrl) {
        this.deviceAuthorizationUrl = deviceAuthorizationUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    /**
     * @return the supported scopes; empty, never null, when the provider lists none
     */
    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        // A null, such as a document listing no scopes, becomes the empty array.
        this.scopes = scopes == null ? NO_SCOPES : scopes;
    }
}
