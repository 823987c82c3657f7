/*
 * Mutable holder for what exchangeAuthCode sends: client id, authorization code, redirect URI and
 * PKCE code verifier, plus the token URL to post to. state is stored alongside but is not among
 * the posted parameters.
 */
package t3.common.oidc;

public class OidcAuthRequest {
    private String clientId;
    private String redirectUri;
    private String code;
    /**
     * Sent as code_verifier and must match the challenge used when the code was obtained.
     */
    private String codeVerifier;
    private String tokenUrl;
    private String state;

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public void setCodeVerifier(String codeVerifier) {
        this.codeVerifier = codeVerifier;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
