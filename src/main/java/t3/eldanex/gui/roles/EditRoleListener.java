package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the selected role, for editing or, when built in, for viewing.
 */
class EditRoleListener
    extends SelectionAdapter {
    final RolesTab tab;

    EditRoleListener(final RolesTab tab) {
        this.tab = tab;
    }

    /**
     * Goes through the same editRole as the open listener, so both act alike.
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.tab.editRole();
    }
}
