/*
 * On each mouse press, marks the owning panel's button selected, then runs the supplied action.
 */
package t3.utils.gui.selection;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ActionOnMouseDown extends MouseAdapter {
	final ButtonPanel owner;
	final Runnable action;

	ActionOnMouseDown(ButtonPanel owner, Runnable action) {
		this.owner = owner;
		this.action = action;
	}
	
	@Override
	public void mouseDown(MouseEvent e) {
		// Selection is set before the action runs, so the action already sees the button as
		// selected.
		owner.button.setSelection(true);
		action.run();
	}
}
