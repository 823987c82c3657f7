package app.utils.connman;

import java.util.List;

/**
 * The connections a first start offers: the server on this machine's default port.
 */
public final class ConnectionDefaults {

    private ConnectionDefaults() {
    }

    /**
     * One config named "localhost"; every other field keeps what the ConnectionConfig constructor
     * sets. The returned list cannot be changed.
     */
    public static List<? extends ConnectionNode> getDefaults() {
        final ConnectionConfig local = new ConnectionConfig();
        local.setName("localhost");
        return List.of(local);
    }
}
