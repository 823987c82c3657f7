/*
 * Moves keyboard focus to the given button whenever a mouse button is pressed on the control this
 * listens to.
 */
package t3.utils.widgets;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;

class FocusOnClickListener extends MouseAdapter {
	final Button button;

	FocusOnClickListener(Button button) {
		this.button = button;
	}

	public void mouseDown(MouseEvent me) {
		button.setFocus();
	}
}
