/*
 * Supplies a folder's child nodes by combining the folder's local children from ResourceRegistry
 * with the resources related to it, then sorting the merged list and wrapping each entry as a
 * node. Nothing is cached, so every call rebuilds fresh node objects. Node equality depends on
 * entry ids, though, so nodes from separate calls still compare equal.
 */
package t3.library.tree.nodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.Folder;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.model.TreePositions;

/**
 * A folder node: its subfolders come first, then its saved queries, each in tree order.
 */
public class FolderItem extends QueryTreeItem {

    public FolderItem(QueryTreeItem parent, Folder folder) {
        super(parent, folder);
    }

    public Folder getFolder() {
        return (Folder) entry;
    }

    @Override
    public String getName() {
        return entry.getName();
    }

    /**
     * Read from the registries at each call; an empty root shows a placeholder.
     */
    @Override
    public List<QueryTreeItem> getChildren() {
        List<BookmarkEntry> entries = new ArrayList<>(ResourceRegistry.localRoot.childItems(entry.getId()));
        entries.addAll(ResourceRegistry.relatedResources(getFolder()));
        // Comparator.comparing on a boolean puts false before true, and reversed() flips that so
        // folders come first.
        Comparator<BookmarkEntry> order = Comparator.comparing(BookmarkEntry::isFolder).reversed();
        // Within each group, resources with a stored tree position come first in position order,
        // and the rest follow by name, ignoring case.
        entries.sort(order.thenComparing(BookmarkEntry::getQueryMetadata, TreePositions.INSTANCE.getComparator()));
        List<QueryTreeItem> children = new ArrayList<>();
        for (BookmarkEntry child : entries) {
            // Each child gets this node as its parent, which is the chain isUnder walks when
            // NameFilter limits a search to a scope.
            children.add(child instanceof Folder folder ? new FolderItem(this, folder) : new SavedQueryItem(this, child));
        }
        // Only the root gets the placeholder; an empty subfolder returns an empty list.
        if (children.isEmpty() && getParent() == null) {
            children.add(new SavedQueryItem(this, null));
        }
        return children;
    }
}
