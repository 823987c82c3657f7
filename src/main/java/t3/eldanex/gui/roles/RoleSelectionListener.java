/*
 * A JFace selection listener that ignores the event contents and calls RolesTab.updateButtons each
 * time the roles viewer's selection changes.
 */
package t3.eldanex.gui.roles;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Fits the buttons to the selected roles.
 */
class RoleSelectionListener
    implements ISelectionChangedListener {
    final RolesTab tab;

    RoleSelectionListener(final RolesTab tab) {
        this.tab = tab;
    }

    @Override
    public void selectionChanged(final SelectionChangedEvent event) {
        this.tab.updateButtons();
    }
}
