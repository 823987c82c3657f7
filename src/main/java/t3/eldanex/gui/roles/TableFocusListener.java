package t3.eldanex.gui.roles;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Fits the buttons to the selection when the table gets the focus back.
 */
class TableFocusListener
    extends FocusAdapter {
    final RolesTab tab;

    TableFocusListener(final RolesTab tab) {
        this.tab = tab;
    }

    /**
     * The buttons are fitted again each time the table regains focus, not only on selection
     * changes.
     */
    @Override
    public void focusGained(final FocusEvent e) {
        this.tab.updateButtons();
    }
}
