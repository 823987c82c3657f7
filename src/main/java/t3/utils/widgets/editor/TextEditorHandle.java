package t3.utils.widgets.editor;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Control;

/**
 * A text shown for an editor, such as its tab's title, that the editor's state can mark.
 */
public interface TextEditorHandle {
    /**
     * The styled form can carry the marks for the editor's state; getText and setText deal in
     * plain text.
     */
    StyledString getStyledText();

    void setStyledText(StyledString text);

    String getText();

    void setText(String text);

    /**
     * The control that shows the text, or that the text belongs to.
     */
    Control getControl();
}
