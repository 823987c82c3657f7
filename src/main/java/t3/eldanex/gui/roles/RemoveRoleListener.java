/*
 * On selection, asks the RolesTab first to close (activate its shell and commit changes) and then
 * to remove the selected roles.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveRoleListener
    extends SelectionAdapter {
    final RolesTab tab;

    RemoveRoleListener(final RolesTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.tab.closeTab();
        this.tab.removeRoles();
    }
}
