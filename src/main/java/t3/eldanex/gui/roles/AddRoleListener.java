/*
 * A selection listener that ignores the event itself and asks the owning RolesTab to add a role
 * through addRole.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the dialog for a new role.
 */
class AddRoleListener
    extends SelectionAdapter {
    final RolesTab tab;

    AddRoleListener(final RolesTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.tab.addRole();
    }
}
