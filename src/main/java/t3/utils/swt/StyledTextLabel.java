package t3.utils.swt;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * A label whose text may carry styles (bold, colours): a read-only styled text without caret or
 * border.
 */
public class StyledTextLabel extends StyledText {
    public StyledTextLabel(Composite parent, int style) {
        super(parent, style | SWT.READ_ONLY | SWT.MULTI);
        setEditable(false);
        // Without a caret, clicking the label shows no text cursor.
        setCaret(null);
    }

    /**
     * Shows the text with the styles of its ranges.
     */
    public void setStyledText(StyledString text) {
        setText(text.getString());
        setStyleRanges(text.getStyleRanges());
        // The parent and all its descendants are laid out again, since new text can change the
        // label's size.
        getParent().layout(true, true);
    }
}
