package t3.eldanex.gui.ai;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionEnvironment;
import app.utils.connman.ConnectionUriBuilder;

/**
 * The connection string that a helper program, such as the MCP server, uses to reach the
 * deployment of an open connection.
 */
public final class ConnectionStrings {
    private ConnectionStrings() {
    }

    /**
     * @return the URI with the password, or the empty string when the connection can't be reached
     *         on its own: it is not a saved connection, or it goes through the program's SSH tunnel
     */
    public static String getConnectionString(ConnectionEnvironment env) {
        // Only an ActiveConnection carries a saved config to build the URI from.
        if (!(env instanceof ActiveConnection)) {
            return "";
        }
        ConnectionConfig config = ((ActiveConnection) env).getConfig();
        if (config.usesSshTunnel()) {
            return "";
        }
        // Every id lookup of the builder gives null here.
        return ConnectionUriBuilder.build(config, id -> null, true, true, false, true);
    }
}
