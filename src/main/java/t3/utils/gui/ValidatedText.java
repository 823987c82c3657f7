/*
 * A composite filled by one bordered single-line text; null, whether passed to the constructor or
 * to setText, shows as empty. Each added listener runs on every modify event, including those that
 * setText causes.
 */
package t3.utils.gui;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A bordered single-line text whose changes its listeners check.
 */
public class ValidatedText extends Composite {
    private final Text text;

    public ValidatedText(Composite parent, String initialText) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new Text(this, SWT.SINGLE | SWT.BORDER);
        text.setText(initialText == null ? "" : initialText);
    }

    public void setText(String value) {
        text.setText(value == null ? "" : value);
    }

    public void addChangeListener(TextChangeListener listener) {
        text.addListener(SWT.Modify, event -> listener.textChanged());
    }

    /**
     * @return the text, or nothing once the field is disposed
     */
    public Optional<String> getOptionalText() {
        // Checking disposal first avoids the SWT exception that getText throws on a disposed
        // widget.
        return text.isDisposed() ? Optional.empty() : Optional.of(text.getText());
    }
}
