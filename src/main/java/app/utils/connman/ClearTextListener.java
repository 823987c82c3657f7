/*
 * Selection listener that empties one text field when its widget is selected.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Clear text.
 */
class ClearTextListener extends SelectionAdapter {

    final Text textField;

    final FilterPanel owner;

    ClearTextListener(FilterPanel owner, Text textField) {
        this.owner = owner;
        this.textField = textField;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Replaces the whole contents rather than deleting a selection, so the field ends up empty
        // whatever it held.
        textField.setText("");
    }

}
