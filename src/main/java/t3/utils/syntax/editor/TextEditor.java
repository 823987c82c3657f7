package t3.utils.syntax.editor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.syntax.SyntaxLanguage;

/**
 * A multi-line editor in the text font, with the tab width and the colouring of its language.
 */
public class TextEditor extends Composite {
    private final StyledText text;

    /**
     * @param style the styles of the text, e.g. SWT.BORDER or SWT.READ_ONLY
     */
    public TextEditor(Composite parent, int style, SyntaxLanguage language, int tabWidth) {
        // The wrapping composite has no border; the given style goes to the text inside it.
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new StyledText(this, style | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setFont(JFaceResources.getTextFont());
        // The width of a tab, in characters.
        text.setTabs(tabWidth);
        // Each line is coloured as it is drawn; lineOffset turns the ranges into the document
        // offsets StyledText expects.
        text.addLineStyleListener(event -> event.styles = language.styles(event.lineText, event.lineOffset));
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String value) {
        // Null is shown as empty text, since StyledText.setText rejects null.
        text.setText(value == null ? "" : value);
    }

    public StyledText getTextWidget() {
        return text;
    }
}
