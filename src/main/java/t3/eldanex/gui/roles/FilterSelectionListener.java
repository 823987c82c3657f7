/*
 * A selection listener for the filter control that ignores the event and calls RolesTab.loadRoles
 * with null every time a filter is picked.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Reloads the roles when another filter is chosen.
 */
class FilterSelectionListener
    extends SelectionAdapter {
    final RolesTab tab;

    FilterSelectionListener(final RolesTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.tab.loadRoles(null);
    }
}
