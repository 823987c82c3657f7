/*
 * When the quick-edit button is pressed, logs that a saved query was opened for editing from the
 * bookmark manager. The log is tied to the entry of the first selected item.
 */
package t3.eldanex.gui.query;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.library.tree.nodes.SavedQueryItem;
import t3.utils.eventbus.EventBus;
import t3.utils.usage.bookmark.model.ButtonId;
import t3.utils.usage.bookmark.model.OpenMode;

class QuickEditListener extends SelectionAdapter {
    final QueryPanel panel;

    QuickEditListener(QueryPanel panel) {
        this.panel = panel;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent event) {
        // With no controller attached nothing is logged.
        if (this.panel.controller != null) {
            List sel = this.panel.controller.getSelectedItems();
            // With an empty selection or a folder first nothing is logged. Only the first selected
            // item counts.
            if (!(sel.isEmpty()) && sel.get(0) instanceof SavedQueryItem item) {
                EventBus.INSTANCE.logEditBookmarkOpenedAndBookmarkEdited(OpenMode.BOOKMARK_MANAGER, ButtonId.QUERIES_QUICK_EDIT_BUTTON, this.panel.controller.entryOf(item));
            }
        }
    }
}
