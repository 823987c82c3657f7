/*
 * Outcome of a sign-in or refresh: either the id, access and refresh tokens with their lifetime,
 * or only an error message.
 */
package t3.common.oidc;

public class OidcCredentials {

    private String accessToken;
    private String refreshToken;
    private String idToken;
    private String error;
    private int expiresIn;

    public OidcCredentials(String idToken, String accessToken, String refreshToken, int expiresIn) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    /**
     * Leaves every token null and expiresIn at 0. hasError is true only when error is non-null, so
     * passing null here gives an object that reports no error.
     */
    public OidcCredentials(String error) {
        this.error = error;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getIdToken() {
        return idToken;
    }
}
