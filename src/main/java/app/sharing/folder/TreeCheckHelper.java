/*
 * Connects the generic check helper to a checked resource panel. Each tree item supplies its own
 * parent, the panel's model supplies the children, and the panel decides whether an element is
 * checked.
 */
package app.sharing.folder;

import org.eclipse.jface.viewers.TreeViewer;

import t3.library.tree.nodes.QueryTreeItem;
import t3.utils.widgets.CheckHelper;

/**
 * Keeps the check marks of a resource panel consistent.
 */
class TreeCheckHelper extends CheckHelper {
    private final CheckedTreePanel panel;

    TreeCheckHelper(CheckedTreePanel panel, TreeViewer viewer) {
        super(viewer);
        this.panel = panel;
    }

    @Override
    protected Object getParent(Object element) {
        // Every element passed in must be a QueryTreeItem; any other type fails the cast.
        return ((QueryTreeItem) element).getParent();
    }

    @Override
    protected Object[] getChildren(Object element) {
        return panel.model.getChildren(element);
    }

    @Override
    protected boolean isChecked(Object element) {
        return panel.isChecked(element);
    }
}
