package app.utils.connman;

/**
 * How a connection is named in the connection list: its name and its servers.
 */
public class ServerLabel {
    private final String displayName;
    private final String servers;

    /**
     * Both texts are kept as given; nothing is checked or built here.
     */
    public ServerLabel(String displayName, String servers) {
        this.displayName = displayName;
        this.servers = servers;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServers() {
        return servers;
    }
}
