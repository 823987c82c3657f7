package t3.library.tree.nodes;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.resources.TreeItem;
import t3.team.Shareable;

/**
 * A saved query node, or the placeholder row of an empty tree, which stands for nothing. A saved
 * query can be quick-shared.
 */
public class SavedQueryItem extends QueryTreeItem implements Shareable {
    static final String PLACEHOLDER_TEXT = "No saved queries yet";

    public SavedQueryItem(QueryTreeItem parent, BookmarkEntry entry) {
        super(parent, entry);
    }

    public boolean isPlaceholder() {
        // Only the placeholder has no entry.
        return entry == null;
    }

    @Override
    public String getName() {
        // The placeholder shows a fixed text, as it has no entry to take a name from.
        return isPlaceholder() ? PLACEHOLDER_TEXT : entry.getName();
    }

    @Override
    public TreeItem getResourceType() {
        return TreeItem.BOOKMARK;
    }

    @Override
    public Object getResourceId() {
        return entry.getId();
    }

    /**
     * The node itself: its entry is what is sent.
     */
    @Override
    public Shareable getShareSource() {
        return this;
    }

    @Override
    public List<QueryTreeItem> getChildren() {
        return List.of();
    }

    /**
     * Reads the entry again from its registry, in the background.
     *
     * @return the entry as saved now, or the one the node was read with when it is no longer saved
     */
    public CompletableFuture<BookmarkEntry> loadEntry() {
        // Runs on the common fork-join pool; a placeholder completes with null.
        return CompletableFuture.supplyAsync(() -> {
            // The registry is asked by id, so changes saved since the tree was read show up.
            BookmarkEntry saved = entry == null ? null : ResourceRegistry.findItemById(entry.getId());
            return saved == null ? entry : saved;
        });
    }
}
