package app.utils.connman;

/**
 * Test helper: saves a connection in the connection manager, as its New Connection does.
 */
public final class SavedConnections {
    private SavedConnections() {
    }

    public static void save(ConnectionConfig config) {
        // Goes through the manager singleton, as the program's own save does.
        ConnectionManager.getInstance().insertNode(-1, config);
    }
}
