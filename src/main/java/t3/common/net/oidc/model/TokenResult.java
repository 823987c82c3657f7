/*
 * A mutable holder, filled through setters on success or built with the error text on failure.
 * hasError tells the two apart.
 */
package t3.common.net.oidc.model;

/**
 * The tokens of a sign-in, or its error.
 */
public class TokenResult {
    private String error;
    private String accessToken;
    private String refreshToken;
    private String idToken;
    /**
     * Stays 0 unless it is set, since an int field defaults to zero.
     */
    private int expiresIn;
    private String tokenType;

    public TokenResult() {
    }

    public TokenResult(String error) {
        this.error = error;
    }

    /**
     * Only the error string decides failure. A result with an error fails even if tokens were set,
     * and one without succeeds even if every token is null.
     */
    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    /**
     * @return the access token's lifetime in seconds, 0 when unknown
     */
    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}
