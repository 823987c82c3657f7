package t3.sharing.ui.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import app.sharing.SharedResourceItem;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.library.tree.nodes.QueryTreeItem;
import t3.model.ResourceMetadata;
import t3.resources.QueryKind;
import t3.sharing.ResourceItem;

/**
 * A node for a resource of a shared container; the nodes made under it are its children. Two
 * nodes are equal when they stand for the same resource.
 */
public class SharedEntry extends QueryTreeItem {
    private final SharedResourceItem sharedItem;
    /**
     * Filled only by the constructors of child nodes; nothing here removes from it.
     */
    private final List<QueryTreeItem> children = new ArrayList<>();

    /**
     * @param entry the resource's entry on this machine, or null
     * @param parent the node it lies under, or null
     */
    public SharedEntry(SharedResourceItem sharedItem, BookmarkEntry entry, QueryTreeItem parent) {
        super(parent, entry);
        this.sharedItem = sharedItem;
        // This is the only place children are added. A parent that is not a SharedEntry keeps no
        // list of this node.
        if (parent instanceof SharedEntry container) {
            container.children.add(this);
        }
    }

    public SharedResourceItem getSharedItem() {
        return sharedItem;
    }

    public ResourceMetadata getResourceMetadata() {
        return sharedItem.getMetadata();
    }

    /**
     * The id of the resource as text.
     */
    public String getUuid() {
        // Null when the resource has no id; two such nodes then count as equal.
        return Objects.toString(sharedItem.getResourceUuid(), null);
    }

    /**
     * The resource with its content; the sharing service sends it with the container's listing.
     */
    public CompletableFuture<ResourceItem> loadResource() {
        // Completes at once with whatever resolution the item already holds; no request is made.
        return CompletableFuture.completedFuture(sharedItem.getResolution());
    }

    @Override
    public String getName() {
        return sharedItem.getName();
    }

    @Override
    public boolean isFolder() {
        // A node without metadata is never a folder.
        return getResourceMetadata() != null && getResourceMetadata().getKind() == QueryKind.FOLDER;
    }

    @Override
    public List<QueryTreeItem> getChildren() {
        // The live list is returned, so changes by callers alter the node.
        return children;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, so nodes for the same resource under different parents are equal.
        // hashCode uses the same id, so hash sets treat them as one.
        return other instanceof SharedEntry && Objects.equals(getUuid(), ((SharedEntry) other).getUuid());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUuid());
    }
}
