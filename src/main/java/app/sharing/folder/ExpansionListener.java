package app.sharing.folder;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

import t3.library.tree.nodes.QueryTreeItem;
import t3.utils.widgets.FutureUtils;

/**
 * Shows the recorded check states on the rows of an opened folder, once they are made.
 */
class ExpansionListener implements ITreeViewerListener {
    private final ResourceSelectionTree tree;

    ExpansionListener(ResourceSelectionTree tree) {
        this.tree = tree;
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        // Deferred because the opened folder's child rows do not exist yet when the event fires;
        // skipped if the tree is disposed by then.
        FutureUtils.runAsyncIfNotDisposed(tree, () -> tree.checkManager.restore((QueryTreeItem) event.getElement()));
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
        // the rows of a closed folder keep their check marks
    }
}
