/*
 * Produces OidcCredentials for a callback context, trying the refresh token first and falling back
 * to a full interactive flow through OidcAuthenticator.authenticate. An error from that flow, or
 * any exception, becomes an OidcCredentials holding only the error message.
 */
package t3.common.oidc;

import org.pmw.tinylog.Logger;

import t3.common.net.oidc.model.TokenResult;

public class TokenRefresher {
    private final OidcAuthenticator authenticator;

    public TokenRefresher() {
        this.authenticator = new OidcAuthenticator();
    }

    public TokenRefresher(OidcAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public OidcCredentials refreshCredentials(OidcCallbackContextWrapper ctx) {
        try {
            String refreshToken = ctx.getRefreshToken();
            if (refreshToken != null) {
                TokenResult refreshResp = authenticator.authenticateWithRefreshToken(refreshToken, ctx);
                if (!refreshResp.hasError()) {
                    return new OidcCredentials(
                            refreshResp.getIdToken(),
                            refreshResp.getAccessToken(),
                            refreshResp.getRefreshToken(),
                            refreshResp.getExpiresIn());
                } else {
                    Logger.error("Refresh token process finished with error: " + refreshResp.getError());
                }
            }

            // Reached when there is no refresh token or the refresh returned an error; the
            // wrapper's flags decide which interactive flow runs.
            TokenResult flowResp = authenticator.authenticate(ctx);
            if (flowResp.hasError()) {
                return new OidcCredentials(flowResp.getError());
            }

            return new OidcCredentials(
                    flowResp.getIdToken(),
                    flowResp.getAccessToken(),
                    flowResp.getRefreshToken(),
                    flowResp.getExpiresIn());
        } catch (Exception e) {
            Logger.error(e);
            return new OidcCredentials(e.getMessage());
        }
    }
}
