package t3.utils.gui.selection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel led by a radio button that is selected when the panel is used.
 */
class ButtonPanel extends Composite {
    final Button button;

    ButtonPanel(Composite parent, String text) {
        super(parent, SWT.NONE);
        // Created before any other child, so the radio button is the panel's first control.
        button = new Button(this, SWT.RADIO);
        button.setText(text);
    }
}
