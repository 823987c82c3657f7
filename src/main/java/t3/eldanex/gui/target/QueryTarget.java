package t3.eldanex.gui.target;

import app.utils.connman.ConnectionConfig;

/**
 * Where a saved query runs: a saved connection and a namespace ("database.collection") on it.
 */
public class QueryTarget {
    private final ConnectionConfig connection;
    private final String namespace;

    public QueryTarget(ConnectionConfig connection, String namespace) {
        // The connection may be null when none is chosen. The namespace is kept as given and is
        // neither split nor checked.
        this.connection = connection;
        this.namespace = namespace;
    }

    /**
     * @return the saved connection, or null when none is chosen
     */
    public ConnectionConfig getConnection() {
        return connection;
    }

    public String getNamespace() {
        return namespace;
    }
}
