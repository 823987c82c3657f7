package t3.common.net.oidc.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The identity provider's discovery document (OpenID Connect Discovery 1.0), the fields in use.
 */
public class DiscoveryDocument {
    @JsonProperty("authorization_endpoint")
    private String authorizationEndpoint;
    /**
     * Null when the provider publishes no device authorization endpoint.
     */
    @JsonProperty("device_authorization_endpoint")
    private String deviceAuthorizationEndpoint;
    @JsonProperty("token_endpoint")
    private String tokenEndpoint;
    /**
     * Null when absent; ProviderMetadata.setScopes turns that into an empty array.
     */
    @JsonProperty("scopes_supported")
    private String[] scopesSupported;

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getDeviceAuthorizationEndpoint() {
        return deviceAuthorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    /**
     * @return the listed scopes; null when the document lists none
     */
    public String[] getScopesSupported() {
        return scopesSupported;
    }
}
