package app.utils.connman;

import t3.resources.TreeItem;
import t3.resources.TreeItemSpec;
import t3.utils.connman.tracking.ConnectionTracker;
import t3.utils.connman.tracking.RefreshState;

/**
 * The SQL server connections, tracked beside the MongoDB ones of {@link ConnectionManager}. The
 * SQL migration adds them; until then none are tracked.
 */
public final class ConnectionModule {
    private static final ConnectionModule INSTANCE = new ConnectionModule();

    /**
     * One tracker for the life of the program: created with RefreshState(true), items of kind
     * SQL_CONNECTION, and new entries built by the ConnectionConfig constructor.
     */
    final ConnectionTracker connectionTracker = new ConnectionTracker(
            new RefreshState(true),
            new TreeItemSpec(TreeItem.SQL_CONNECTION),
            ConnectionConfig::new);

    private ConnectionModule() {
    }

    public static ConnectionModule getInstance() {
        return INSTANCE;
    }
}
