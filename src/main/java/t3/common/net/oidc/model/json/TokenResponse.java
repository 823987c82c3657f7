/*
 * Jackson binding for the token endpoint's success answer; it is only read after parsing.
 */
package t3.common.net.oidc.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A successful answer of the token endpoint (RFC 6749 §5.1).
 */
public class TokenResponse {
    @JsonProperty("access_token")
    private String accessToken;
    /**
     * Absent optional fields, such as refresh_token or id_token, stay null.
     */
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("id_token")
    private String idToken;
    /**
     * A primitive, so an answer without expires_in gives 0.
     */
    @JsonProperty("expires_in")
    private int expiresIn;
    @JsonProperty("token_type")
    private String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }
}
