package t3.library.tree.nodes;

import java.util.List;
import java.util.Objects;

import t3.eldanex.gui.bookmarks.BookmarkEntry;

/**
 * A node of the saved-queries tree: a folder or a saved query, as loaded when the tree was last
 * read. Two nodes are equal when they stand for the same entry.
 */
public abstract class QueryTreeItem {
    private final QueryTreeItem parent;
    protected final BookmarkEntry entry;

    protected QueryTreeItem(QueryTreeItem parent, BookmarkEntry entry) {
        this.parent = parent;
        this.entry = entry;
    }

    /**
     * @return the folder node it lies in, or null for the root
     */
    public QueryTreeItem getParent() {
        return parent;
    }

    /**
     * @return the entry, or null for a placeholder
     */
    public BookmarkEntry getEntry() {
        return entry;
    }

    public abstract String getName();

    public boolean isFolder() {
        return entry != null && entry.isFolder();
    }

    public abstract List<QueryTreeItem> getChildren();

    /**
     * Whether it lies under the other node, or is it.
     */
    public boolean isUnder(QueryTreeItem other) {
        for (QueryTreeItem item = this; item != null; item = item.getParent()) {
            // Compared by entry id, so this holds across nodes rebuilt from the registries.
            if (item.equals(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Needs the same node class, so a folder and a query with one id differ. A placeholder
        // equals nothing, not even itself.
        return other != null && other.getClass() == getClass() && entry != null
                && Objects.equals(entry.getId(), ((QueryTreeItem) other).entry == null ? null : ((QueryTreeItem) other).entry.getId());
    }

    @Override
    public int hashCode() {
        // Placeholders hash to 0, in line with equals.
        return entry == null ? 0 : Objects.hashCode(entry.getId());
    }
}
