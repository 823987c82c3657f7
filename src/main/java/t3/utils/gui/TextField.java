/*
 * A composite filled by one bordered single-line text, whose length limit and first content come
 * from the constructor; getText reads the inner text and getTextControl hands it out for direct
 * use.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.widgets.TextControl;

/**
 * A bordered single-line text field with a length limit.
 */
public class TextField extends Composite implements TextControl {
    private final Text text;

    public TextField(Composite parent, String initialText, int textLimit) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new Text(this, SWT.SINGLE | SWT.BORDER);
        text.setTextLimit(textLimit);
        text.setText(initialText);
    }

    public Text getTextControl() {
        return text;
    }

    @Override
    public String getText() {
        return text.getText();
    }
}
