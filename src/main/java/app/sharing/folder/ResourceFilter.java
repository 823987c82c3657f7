/*
 * A row filter that lets everything through unless the kind is BOOKMARK, including when no kind
 * was given. For bookmarks a row needs an entry, and a folder stays only if some child passes,
 * checked recursively, so a folder holding just an empty subfolder is hidden.
 */
package app.sharing.folder;

import java.util.Arrays;

import org.eclipse.jface.viewers.Viewer;

import t3.library.tree.nodes.QueryTreeItem;
import t3.resources.TreeItem;
import t3.utils.widgets.TreeFilter;

/**
 * Shows the resources of a panel; for saved queries, only the folders that hold some.
 */
class ResourceFilter extends TreeFilter {
    private final CheckedTreePanel panel;
    private final TreeItem kind;

    ResourceFilter(CheckedTreePanel panel) {
        this(panel, null);
    }

    ResourceFilter(CheckedTreePanel panel, TreeItem kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public boolean select(Viewer viewer, Object parent, Object element) {
        QueryTreeItem item = (QueryTreeItem) element;
        if (kind != TreeItem.BOOKMARK) {
            return true;
        }
        return item.getEntry() != null && (!item.isFolder()
                || Arrays.stream(panel.model.getChildren(item)).anyMatch(child -> select(viewer, item, child)));
    }
}
