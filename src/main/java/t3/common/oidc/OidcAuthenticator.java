/*
 * Turns a wrapped MongoDB OIDC callback context into a TokenResult. authenticate runs the device
 * code flow when a refresh is requested, and otherwise the authorization code flow, which it
 * closes with try-with-resources. authenticateWithRefreshToken finds the token endpoint through
 * discovery and trades a refresh token for new tokens. Both methods catch every exception and
 * return its message as an error TokenResult, so callers check for an error instead of catching.
 */
package t3.common.oidc;

import com.mongodb.MongoCredential.IdpInfo;
import com.mongodb.MongoCredential.OidcCallbackContext;

import org.pmw.tinylog.Logger;

import t3.common.net.oidc.model.ProviderMetadata;
import t3.common.net.oidc.model.TokenResult;

public class OidcAuthenticator {

    /**
     * One instance serves both flows and refresh requests made by this authenticator.
     */
    private final OidcTokenClient tokenClient;

    public OidcAuthenticator() {
        this.tokenClient = new OidcTokenClient();
    }

    public TokenResult authenticate(OidcCallbackContextWrapper context) {
        try {
            if (context == null || context.getIdpInfo() == null) {
                return new TokenResult("Not valid OidcCallbackContext: " + context);
            }

            // The refreshRequested flag selects the device code flow; isRetry is passed only to
            // the authorization code flow.
            if (context.isRefreshRequested()) {
                DeviceCodeAuthenticator authenticator =
                        new DeviceCodeAuthenticator(
                                this.tokenClient);

                return authenticator.authenticate(context);
            } else {
                try (AuthCodeAuthenticator authenticator =
                             new AuthCodeAuthenticator(
                                     tokenClient,
                                     context.isRetry())) {

                    return authenticator.authenticate(context);
                }
            }

        } catch (Exception e) {
            Logger.error(e);
            return new TokenResult(e.getMessage());
        }
    }

    public TokenResult authenticateWithRefreshToken(String refreshToken, OidcCallbackContext callbackContext) {
        try {
            if (callbackContext == null || callbackContext.getIdpInfo() == null) {
                return new TokenResult("Not valid OidcCallbackContext: " + callbackContext);
            }

            IdpInfo idpInfo = callbackContext.getIdpInfo();
            String clientId = idpInfo.getClientId();
            String discoveryUrl =
                    IssuerUrls.toDiscoveryUrl(
                            idpInfo.getIssuer());
            ProviderMetadata discovery =
                    tokenClient.fetchDiscovery(discoveryUrl);
            if (discovery.getError() != null) {
                return new TokenResult(discovery.getError());
            }

            String refreshTokenUrl = discovery.getTokenUrl();

            return tokenClient.refreshToken(clientId, refreshToken, refreshTokenUrl);
        } catch (Exception e) {
            Logger.error(e);
            return new TokenResult(e.getMessage());
        }
    }


}
