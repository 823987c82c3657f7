package t3.utils.export.fieldtree;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Runs the action on both a single press and a double click, so a double click runs it more than
 * once.
 */
class DoubleClickAction extends MouseAdapter {
	final Runnable action;

	DoubleClickAction(Runnable action) {
		this.action = action;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		action.run();
	}

	@Override
	public void mouseDown(MouseEvent e) {
		action.run();
	}
}
