/*
 * A JFace viewer filter that admits elements related to one query tree item, as decided by the
 * owner's shared filter. The item itself, when it is a folder, is always kept, so the folder being
 * browsed stays visible.
 */
package t3.eldanex.gui.query;

import java.util.Objects;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import t3.library.tree.nodes.FolderItem;
import t3.library.tree.nodes.QueryTreeItem;

class BookmarkViewerFilter extends ViewerFilter {
    final QueryTreeItem item;
    final ResultsFilterOwner owner;

    BookmarkViewerFilter(ResultsFilterOwner owner, QueryTreeItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // The item's own folder passes without consulting the filter; every other element goes to
        // the owner's filter.
        if (element instanceof FolderItem && Objects.equals(this.item, element)) {
            return true;
        } else {
            return this.owner.filter.matches(this.item, (QueryTreeItem) element);
        }
    }

}
