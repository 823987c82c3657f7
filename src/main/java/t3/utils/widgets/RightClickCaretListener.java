/*
 * On a right mouse press with no text selected, moves the caret of a StyledText to the pressed
 * position, unless CaretPositions marks that offset blocked.
 */
package t3.utils.widgets;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.pmw.tinylog.Logger;

import t3.utils.gui.TextModel;

class RightClickCaretListener extends MouseAdapter {
	final StyledText text;

	RightClickCaretListener(StyledText text) {
		this.text = text;
	}

	@Override()
	public void mouseDown(MouseEvent me) {
		try {
			// Button 3 is the right mouse button in SWT.
			if (me.button != 3) {
				return;
			}

			if (FutureUtils.hasSelection(text)) {
				return;
			}

			int offset = -1;
			// getOffsetAtPoint throws IllegalArgumentException for a point past any character;
			// offset then stays -1 and the line under the pointer supplies it.
			try {
				offset = text.getOffsetAtPoint(new Point(me.x, me.y));
			} catch (IllegalArgumentException e) {
				// Ignore ...
			}

			TextModel sci = TextModel.of(text);
			if (offset == -1) {
				offset = CaretPositions.offsetAtLine(sci, text.getLineIndex(me.y));
			}

			if (CaretPositions.isBlocked(sci, offset)) {
				return;
			}

			text.setCaretOffset(offset);

		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
