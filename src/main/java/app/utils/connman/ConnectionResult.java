package app.utils.connman;

/**
 * The outcome of connecting to find a deployment: what was found, or nothing when it failed.
 */
public class ConnectionResult {
    private final DiscoveryResult discoveryResult;

    public ConnectionResult(DiscoveryResult discoveryResult) {
        this.discoveryResult = discoveryResult;
    }

    /**
     * Success means only that a discovery result is present; null means the connection failed.
     */
    public boolean isSuccess() {
        return discoveryResult != null;
    }

    public DiscoveryResult getDiscoveryResult() {
        return discoveryResult;
    }
}
