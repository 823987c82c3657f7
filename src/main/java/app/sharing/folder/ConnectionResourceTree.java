/*
 * Builds a checked resource tree over the given connections, choosing the tree kind from their
 * classes. It also looks up the copy operation chosen for one connection. The kind and a
 * SelectionContentProvider over the list are passed to CheckedTreePanel, and the filter and check
 * helper that the base class asks for are bound to this panel.
 */
package app.sharing.folder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

import t3.sqlnosql.connection.SqlConnectionConfig;
import t3.resources.TreeItem;
import t3.team.sharing.tree.ConnectionQueryItem;
import t3.library.tree.nodes.QueryTreeItem;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionNode;
import t3.utils.widgets.CheckHelper;
import t3.utils.widgets.TreeFilter;

/**
 * Resource tree for a list of connections; the kind of the
 * tree follows the type of the given connections.
 */
public class ConnectionResourceTree extends CheckedTreePanel {

    public ConnectionResourceTree(Composite parent, List connectionList) {
        super(parent, detectConnectionType(connectionList),
                new SelectionContentProvider(connectionList));
    }

    /**
     * A kind is chosen only when every element matches, so a mixed list gives UNKNOWN. An empty
     * list passes the first test, because allMatch on an empty stream is true, and yields
     * MONGODB_CONNECTION.
     */
    private static TreeItem detectConnectionType(List connectionList) {
        // MongoDB connection?
        if (connectionList.stream().allMatch(ConnectionConfig.class::isInstance)) {
            return TreeItem.MONGODB_CONNECTION;
        }
        // SQL connection?
        if (connectionList.stream().allMatch(SqlConnectionConfig.class::isInstance)) {
            return TreeItem.SQL_CONNECTION;
        }
        return TreeItem.UNKNOWN;
    }

    /**
     * Scans all chosen operations in turn and waits on each connection item's future with join, so
     * the call blocks until those connections resolve, and join throws if a future failed. No
     * match gives DO_NOT_COPY.
     */
    public CopyOperation getCopyOperation(ConnectionNode p) {
        for (Map.Entry<QueryTreeItem, CopyOperation> e
                : (Set<Map.Entry<QueryTreeItem, CopyOperation>>) operations.entrySet()) {
            QueryTreeItem item = e.getKey();
            if (item instanceof ConnectionQueryItem) {
                if (Objects.equals(((ConnectionQueryItem) item).getConnectionFuture().join(), p)) {
                    return e.getValue();
                }
            }
        }
        return CopyOperation.DO_NOT_COPY;
    }

    @Override
    protected TreeFilter createFilter() {
        return new ResourceFilter(this);
    }

    @Override
    protected CheckHelper createCheckHelper(TreeViewer viewer) {
        return new TreeCheckHelper(this, viewer);
    }

}
