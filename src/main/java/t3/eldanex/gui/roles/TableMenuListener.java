/*
 * Builds the roles table's context menu again each time it is shown, so the labels and enabled
 * states follow the RolesTab's current selection and the shared copied roles. Each push item runs
 * one RolesTab method when picked.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills the table's context menu when it opens: add, open, remove, copy and paste of roles.
 */
class TableMenuListener
    extends MenuAdapter {
    final RolesTab tab;
    final Menu menu;

    TableMenuListener(final RolesTab tab, final Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(final MenuEvent e) {
        // The old items are disposed first; without this, each opening would add another full set
        // below the last.
        for (MenuItem item : this.menu.getItems()) {
            item.dispose();
        }
        int selected = this.tab.rolesTable.getSelectionCount();
        boolean userDefined = this.tab.allSelectedUserDefined();
        addItem("Add...", true, this.tab::addRole);
        // Enabled only with exactly one role selected; the label reads View... unless
        // allSelectedUserDefined holds.
        addItem(userDefined ? "Edit..." : "View...", selected == 1, this.tab::editRole);
        addItem("Remove", userDefined, this.tab::removeRoles);
        new MenuItem(this.menu, SWT.SEPARATOR);
        addItem("Copy", userDefined, this.tab::captureUserRoles);
        // Paste depends only on the static selectedUserRoles shared by all tabs, not on this
        // table, so it can be enabled with nothing selected.
        addItem("Paste", !RolesTab.selectedUserRoles.isEmpty(), this.tab::pasteRoles);
    }

    private void addItem(final String text, final boolean enabled, final Runnable action) {
        MenuItem item = new MenuItem(this.menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, event -> action.run());
    }
}
