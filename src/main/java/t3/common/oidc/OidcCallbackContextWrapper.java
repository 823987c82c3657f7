/*
 * Wraps a MongoDB OidcCallbackContext, forwarding its standard getters to the delegate and adding
 * two flags, refreshRequested and retry, that OidcAuthenticator reads to choose and configure a
 * flow. The setters are private, so the flags change only by building a new wrapper.
 */
package t3.common.oidc;

import com.mongodb.MongoCredential.IdpInfo;
import com.mongodb.MongoCredential.OidcCallbackContext;

import java.time.Duration;

public class OidcCallbackContextWrapper implements OidcCallbackContext {

    private final OidcCallbackContext delegate;

    private boolean refreshRequested;

    private boolean retry;

    public OidcCallbackContextWrapper(OidcCallbackContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getUserName() {
        return delegate.getUserName();
    }

    @Override
    public Duration getTimeout() {
        return delegate.getTimeout();
    }

    @Override
    public int getVersion() {
        return delegate.getVersion();
    }

    @Override
    public IdpInfo getIdpInfo() {
        return delegate.getIdpInfo();
    }

    @Override
    public String getRefreshToken() {
        return delegate.getRefreshToken();
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public boolean isRetry() {
        return retry;
    }

    private void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
    }

    private void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * Returns a new wrapper over the same delegate with the given refresh flag and this wrapper's
     * retry flag; this instance stays unchanged.
     */
    public OidcCallbackContextWrapper withRefreshRequested(boolean requested) {
        OidcCallbackContextWrapper wrapper = new OidcCallbackContextWrapper(this.delegate);
        wrapper.setRefreshRequested(requested);
        wrapper.setRetry(this.retry);
        return wrapper;
    }

    /**
     * Same copy pattern as withRefreshRequested, replacing only retry and keeping
     * refreshRequested.
     */
    public OidcCallbackContextWrapper withRetry(boolean retry) {
        OidcCallbackContextWrapper wrapper = new OidcCallbackContextWrapper(this.delegate);
        wrapper.setRetry(retry);
        wrapper.setRefreshRequested(this.refreshRequested);
        return wrapper;
    }
}
