/*
 * On mouse press, makes the owning panel's item the single selection of its parent's viewer.
 */
package t3.utils.gui.selection;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ItemSelector extends MouseAdapter {
	final ViewerPanel owner;
	ItemSelector(ViewerPanel owner) { this.owner = owner; }

	@Override
	public void mouseDown(MouseEvent e) {
		// A press on a panel with no item leaves the viewer's selection unchanged.
		if (owner.item != null) {
			owner.parent.viewer.setSelection(new StructuredSelection(owner.item));
		}
	}
}
