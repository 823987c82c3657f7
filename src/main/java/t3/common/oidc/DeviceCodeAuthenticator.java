/*
 * Runs the device authorization flow for a MongoDB OIDC callback. It reads the client id, issuer
 * and extra scopes from the context's IdpInfo and fetches the provider's discovery document. It
 * then requests a device code with the scopes from buildScopes, shows the provider's message in a
 * dialog, and polls the token endpoint until tokens arrive or a terminal error code comes back.
 * Errors from discovery or from the device request return as an error TokenResult. Interrupted
 * sleeps and exceptions wrapped by the token client propagate to the caller.
 */
package t3.common.oidc;

import com.mongodb.MongoCredential.IdpInfo;
import com.mongodb.MongoCredential.OidcCallbackContext;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.net.oidc.model.DeviceAuthorization;
import t3.common.net.oidc.model.ProviderMetadata;
import t3.common.net.oidc.model.TokenError;
import t3.common.net.oidc.model.TokenErrorCode;
import t3.common.net.oidc.model.TokenResult;
import t3.utils.gui.dialogs.DialogType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.FutureUtils;

/**
 * OAuth 2.0 Device Authorization Grant (RFC 8628).
 */
public class DeviceCodeAuthenticator extends OidcAuthenticatorBase {

    /**
     * Supplied by the creator; every HTTP call of the flow goes through this one client.
     */
    private final OidcTokenClient tokenClient;

    public DeviceCodeAuthenticator(OidcTokenClient tokenClient) {
        this.tokenClient = tokenClient;
    }

    public TokenResult authenticate( OidcCallbackContext context) throws Exception {

        IdpInfo idpInfo = context.getIdpInfo();
        String clientId = idpInfo.getClientId();
        String issuer = idpInfo.getIssuer();
        List requestScopes = idpInfo.getRequestScopes();
        Logger.info("OIDC additional request scopes: " + requestScopes);

        String discoveryUrl = IssuerUrls.toDiscoveryUrl(issuer);
        ProviderMetadata discovery = tokenClient.fetchDiscovery(discoveryUrl);
        // A discovery error ends the flow before any device code is requested.
        if (discovery.getError() != null) {
            return new TokenResult(discovery.getError());
        }

        String requestScope = buildScopes(
                requestScopes,
                discovery);
        String deviceCodeAuthUrl = discovery.getDeviceAuthorizationUrl();
        OidcResult authResult = tokenClient.requestDeviceAuthorization(clientId, requestScope, deviceCodeAuthUrl);

        if (authResult.isFailure()) {
            // For a device request the failure value is a message string, hence the cast.
            return new TokenResult(
                    (String) authResult.getFailure());
        } else {
            // ask the user to finish the sign-in in the browser, then poll the token endpoint
            DeviceAuthorization authResponse =
                    (DeviceAuthorization) authResult.getSuccess();

            // Only the dialog is handed to FutureUtils.runAsync and the returned value is not
            // kept, so nothing below waits for the dialog.
            FutureUtils.runAsync(
                    () -> {
                        MessageDialogs.open(
                                Display.getDefault().getActiveShell(),
                                "Complete authentication in the browser",
                                authResponse.getMessage(),
                                MessageDialogs.options()
                                        .type(DialogType.INFORMATION)
                                        .heading("Authentication"));
                    });

            // Starts at the server's interval and only grows, by 5 on each slow_down.
            int interval = authResponse.getInterval();
            String deviceCode = authResponse.getDeviceCode();
            String tokenUrl = discovery.getTokenUrl();

            // The first poll happens only after one full interval, e.g. 5 seconds when the server
            // sends interval 5.
            TimeUnit.SECONDS.sleep(interval);

            // No attempt limit or deadline here; the loop ends only on success or on an error code
            // other than authorization_pending and slow_down.
            while (true) {
                OidcResult tokenResponse
                        = tokenClient.pollDeviceToken(clientId, deviceCode, tokenUrl);

                if (tokenResponse.isSuccess()) {
                    // A successful poll's value is already a TokenResult and is returned
                    // unchanged.
                    return (TokenResult) tokenResponse.getSuccess();
                } else {
                    TokenError failure = (TokenError) tokenResponse.getFailure();
                    // authorization_pending waits and polls again, slow_down too with the
                    // interval raised by 5 seconds (RFC 8628 §3.5); every other code ends the flow
                    // with the error description.
                    if (failure.getError() == TokenErrorCode.AUTHORIZATION_PENDING) {
                        Logger.warn("OIDC Device auth flow - AUTHORIZATION_PENDING");
                        TimeUnit.SECONDS.sleep(interval);
                    } else if (failure.getError() == TokenErrorCode.SLOW_DOWN) {
                        // Example: an interval of 5 becomes 10 after one slow_down and 15 after a
                        // second, and later pending responses wait the raised value.
                        interval += 5;
                        Logger.warn("OIDC Device auth flow - SLOW_DOWN, polling every " + interval + " s");
                        TimeUnit.SECONDS.sleep(interval);
                    } else {
                        Logger.warn(failure.getError());
                        return new TokenResult(failure.getErrorDescription());
                    }
                }
            }
        }
    }
}
