package t3.utils.widgets;

import t3.utils.gui.TextModel;

/**
 * Where the caret may go in a text.
 */
final class CaretPositions {
    private CaretPositions() {
    }

    /**
     * The offset of the line's start; a line past the end gives the end of the text.
     */
    static int offsetAtLine(TextModel model, int lineIndex) {
        if (lineIndex >= model.getLineCount()) {
            return model.getLength();
        }
        // Negative indexes are clamped to 0, so they give the first line's offset rather than
        // reaching the model.
        return model.getOffsetAtLine(Math.max(lineIndex, 0));
    }

    /**
     * An offset outside the text cannot take the caret.
     */
    static boolean isBlocked(TextModel model, int offset) {
        return offset < 0 || offset > model.getLength();
    }
}
