package t3.eldanex.gui.roles;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;

/**
 * A double-click or Enter on a role opens it, like the Edit button.
 */
class OpenRoleListener
    implements IOpenListener {
    final RolesTab tab;

    OpenRoleListener(final RolesTab tab) {
        this.tab = tab;
    }

    /**
     * Uses the same path as the Edit button, so built-in roles open the same way.
     */
    @Override
    public void open(final OpenEvent event) {
        this.tab.editRole();
    }
}
