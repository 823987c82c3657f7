package t3.utils.export.fieldtree;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Runs the action once on a double click.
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
}
