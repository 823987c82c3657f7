package app.utils.connman;

/**
 * A row of the connection list.
 */
public class ConnectionItem {
    private final ConnectionConfig config;

    public ConnectionItem(ConnectionConfig config) {
        this.config = config;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    /**
     * The servers it connects to.
     */
    public String getServerAddress() {
        return getServerLabel().getServers();
    }

    /**
     * How it signs in to the server; empty when it does not.
     */
    public String getSecurityDescription() {
        // null when describe() has no "Authentication" entry.
        return config.getAuthMode() == AuthMechanism.NONE ? "" : config.describe().get("Authentication");
    }

    public ServerLabel getServerLabel() {
        // An SRV config shows its seed name as a mongodb+srv URI; any other shows its hosts
        // joined, e.g. "a:27017, b:27017".
        final String servers = config.getConnectionType() == ConnectionType.SRV
                ? "mongodb+srv://" + config.getSrvHost() : String.join(", ", config.getHosts());
        return new ServerLabel(config.getName(), servers);
    }
}
