package t3.common.oidc;

import com.mongodb.MongoClientException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoCredential.OidcCallbackContext;
import com.mongodb.MongoCredential.OidcCallbackResult;

import java.time.Duration;

/**
 * The driver's human OIDC callback for a MONGODB-OIDC connection. The driver passes a refresh
 * token when it wants the access token refreshed; when it asks again without one after a sign-in,
 * the server refused that sign-in's token, and the next one is a retry.
 */
public class OidcHumanCallback implements MongoCredential.OidcCallback {
    private final TokenRefresher refresher = new TokenRefresher();
    /**
     * Set after the first success. From then on, a request without a refresh token counts as a
     * retry.
     */
    private boolean signedIn;

    @Override
    public synchronized OidcCallbackResult onRequest(OidcCallbackContext context) {
        OidcCallbackContextWrapper wrapper = new OidcCallbackContextWrapper(context)
                .withRefreshRequested(context.getRefreshToken() != null)
                .withRetry(signedIn && context.getRefreshToken() == null);
        OidcCredentials credentials = refresher.refreshCredentials(wrapper);
        if (credentials.hasError()) {
            throw new MongoClientException("OIDC sign-in failed: " + credentials.getError());
        }
        signedIn = true;
        // An expires_in of 0, meaning unknown, gives a zero Duration.
        return new OidcCallbackResult(credentials.getAccessToken(), Duration.ofSeconds(credentials.getExpiresIn()),
                credentials.getRefreshToken());
    }
}
