/*
 * Refreshes the selected saved query by reloading its entry and showing it in the controller. It
 * also reveals the selected element again when a folder was selected.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.library.tree.nodes.QueryTreeItem;
import t3.library.tree.nodes.SavedQueryItem;
import t3.utils.widgets.FutureUtils;

class RefreshQueryListener extends SelectionAdapter {
    final QueryPanel panel;

    RefreshQueryListener(QueryPanel panel) {
        this.panel = panel;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent event) {
        if (this.panel.controller != null) {
            // The folder state is read before the asynchronous load starts, so the reveal below
            // runs immediately and does not wait for the load.
            boolean folderWasSelected = this.panel.controller.isFolderSelected();
            if (this.panel.controller.getSelection().getFirstElement() instanceof SavedQueryItem item) {
                // The entry is shown through FutureUtils.runAsync because the load finishes off
                // the UI thread. thenApply passes the entry through unchanged.
                item.loadEntry().thenApply( entry -> {
                    FutureUtils.runAsync(
                        () -> this.panel.controller.showEntry(entry)
                    );
                    return entry;
                });
            }
            if (folderWasSelected) {
                // Revealing re-reads the current selection's first element rather than the one
                // captured before the load.
                this.panel.controller.reveal((QueryTreeItem) this.panel.controller.getSelection().getFirstElement());
            }
        }
    }
}
