package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refresh panel.
 */
class RefreshListener extends SelectionAdapter {

    final ConnectionPanel panel;

    /**
     * @param panel Panel
     */
    RefreshListener(ConnectionPanel panel) {
        this.panel = panel;
    }

    /**
     * A selection event has occurred.
     *
     * @param e An event containing information about the selection.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // Any selection triggers a panel refresh; nothing from the event itself is read.
        panel.refresh();
    }
}
