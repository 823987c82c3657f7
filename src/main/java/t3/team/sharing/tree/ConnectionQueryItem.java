/*
 * Wraps a saved connection as a leaf node among the resources to share, naming it after the
 * connection and matching nodes by that connection alone, so two nodes over the same connection
 * are equal whatever their parents.
 */
package t3.team.sharing.tree;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import app.utils.connman.ConnectionConfig;
import t3.library.tree.nodes.QueryTreeItem;
import t3.sqlnosql.connection.SqlConnectionConfig;

/**
 * A node for a saved connection among the resources to share.
 */
public class ConnectionQueryItem extends QueryTreeItem {
    private final Object connection;

    public ConnectionQueryItem(QueryTreeItem parent, Object connection) {
        super(parent, null);
        this.connection = connection;
    }

    /**
     * The connection; saved connections are at hand, so it is there at once.
     */
    public CompletableFuture<Object> getConnectionFuture() {
        return CompletableFuture.completedFuture(connection);
    }

    @Override
    public String getName() {
        // A connection that is neither config type falls back to its toString; a null connection
        // gives the text "null".
        return connection instanceof ConnectionConfig config ? config.getName()
                : connection instanceof SqlConnectionConfig sql ? sql.getName() : String.valueOf(connection);
    }

    @Override
    public List<QueryTreeItem> getChildren() {
        return List.of();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConnectionQueryItem && Objects.equals(connection, ((ConnectionQueryItem) other).connection);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, keeping equal nodes in the same hash bucket.
        return Objects.hashCode(connection);
    }
}
