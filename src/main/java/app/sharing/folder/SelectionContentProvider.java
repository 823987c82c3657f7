/*
 * Supplies tree content for the resource selection. The roots are fixed when the provider is made,
 * from either the given connections or the kind, and children and parents come from the items
 * themselves. getElements ignores its input and returns the roots.
 */
package app.sharing.folder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.library.tree.nodes.FolderItem;
import t3.library.tree.nodes.QueryTreeItem;
import t3.resources.TreeItem;
import t3.team.sharing.tree.ConnectionQueryItem;

/**
 * The resources that can be put in a shared folder: the given connections, or the resources of a
 * kind that this machine keeps (saved queries in their folders, saved connections).
 */
public class SelectionContentProvider implements ITreeContentProvider {
    private final List<QueryTreeItem> roots;

    public SelectionContentProvider(List connections) {
        // Each connection is wrapped in a ConnectionQueryItem with no parent.
        roots = ((List<?>) connections).stream().map(connection -> (QueryTreeItem) new ConnectionQueryItem(null, connection)).toList();
    }

    public SelectionContentProvider(TreeItem kind) {
        roots = switch (kind) {
            // Saved queries: the current root's children, keeping only items with an entry.
            case BOOKMARK -> new FolderItem(null, ResourceRegistry.currentRoot()).getChildren().stream()
                    .filter(item -> item.getEntry() != null).toList();
            // A null load gives no roots rather than failing; any other kind gets none either.
            case MONGODB_CONNECTION -> Optional.ofNullable(ConnectionManager.getInstance().getConnectionStore().load()).stream()
                    .flatMap(saved -> saved.stream())
                    .map(connection -> (QueryTreeItem) new ConnectionQueryItem(null, connection)).toList();
            default -> List.of();
        };
    }

    public Collection<QueryTreeItem> getRootItems() {
        return roots;
    }

    @Override
    public Object[] getElements(Object input) {
        return roots.toArray();
    }

    @Override
    public Object[] getChildren(Object element) {
        return ((QueryTreeItem) element).getChildren().toArray();
    }

    @Override
    public Object getParent(Object element) {
        return ((QueryTreeItem) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        // Children are fetched again on each call, so the answer follows the item's current
        // contents.
        return !((QueryTreeItem) element).getChildren().isEmpty();
    }
}
