package app.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import t3.sqlnosql.connection.SqlConnectionConfig;
import t3.utils.connman.store.SqlConnectionStore;

/**
 * The saved connections to SQL servers, kept by the SQL connection store.
 */
public final class SqlConnectionManager {
    private static final SqlConnectionManager INSTANCE = new SqlConnectionManager();

    private final SqlConnectionStore store = new SqlConnectionStore();
    private List<SqlConnectionConfig> connections;

    private SqlConnectionManager() {
    }

    public static SqlConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loaded on the first call, and a null load becomes an empty list. The live list is returned,
     * so callers' changes are written by the next save.
     */
    public synchronized List<SqlConnectionConfig> getConnections() {
        if (connections == null) {
            connections = Objects.requireNonNullElseGet(store.load(), ArrayList::new);
        }
        return connections;
    }

    /**
     * The saved connection with the id, or null.
     */
    public SqlConnectionConfig getConnection(UUID id) {
        // The first match wins. Returns null when no connection has the id.
        return getConnections().stream().filter(config -> config.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Saves the connection in place of the one with its id, or as a new one.
     */
    public synchronized void save(SqlConnectionConfig config) {
        List<SqlConnectionConfig> all = getConnections();
        // Removing and then adding moves an edited connection to the end. The whole list is
        // written on each save.
        all.removeIf(saved -> saved.getId().equals(config.getId()));
        all.add(config);
        store.save(all);
    }
}
