/*
 * Wraps a StyledText and reads its line count, character count and line start offsets straight
 * from it, so each answer reflects the widget's content at call time.
 */
package t3.utils.gui;

import org.eclipse.swt.custom.StyledText;

/**
 * The content of a styled text, for caret computations.
 */
public final class TextModel {
    private final StyledText text;

    private TextModel(StyledText text) {
        this.text = text;
    }

    public static TextModel of(StyledText text) {
        return new TextModel(text);
    }

    public int getLineCount() {
        return text.getLineCount();
    }

    public int getLength() {
        return text.getCharCount();
    }

    public int getOffsetAtLine(int lineIndex) {
        return text.getOffsetAtLine(lineIndex);
    }
}
