/*
 * Enables a text field and its toolbar when the toggle button is selected. It also blanks every
 * text field in the owning TextFieldGroup, not only this one, and turns off scrolling on the given
 * scrolled composite.
 */
package t3.eldanex.gui.roles;

import java.util.function.Consumer;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

import t3.utils.widgets.FutureUtils;

class EnableFieldsListener
    extends SelectionAdapter {
    final Button toggleButton;
    final Text textField;
    final ToolBar toolBar;
    final ScrolledComposite scrolledComposite;
    final TextFieldGroup owner;

    EnableFieldsListener(final TextFieldGroup owner, final Button toggleButton, final Text textField, final ToolBar toolBar, final ScrolledComposite scrolledComposite) {
        this.owner = owner;
        this.toggleButton = toggleButton;
        this.textField = textField;
        this.toolBar = toolBar;
        this.scrolledComposite = scrolledComposite;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Deselecting the button does nothing here, so fields stay enabled and keep their text
        // until some other code changes them.
        if (this.toggleButton.getSelection()) {
            this.textField.setEnabled(true);
            this.toolBar.setEnabled(true);
            this.owner.textFields.forEach((Consumer<Text>) (w) ->{
                w.setText("");
            });
            FutureUtils.setScrollEnabled(this.scrolledComposite, false);
        }

    }
}
