/*
 * A selection listener for the refresh control that ignores the event details and leaves all
 * reading and table updating to RolesTab.refresh.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Reads the roles from the server again.
 */
class RefreshRolesListener
    extends SelectionAdapter {
    final RolesTab tab;

    RefreshRolesListener(final RolesTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.tab.refresh();
    }
}
