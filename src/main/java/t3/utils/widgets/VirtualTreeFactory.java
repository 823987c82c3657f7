package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class VirtualTreeFactory extends WidgetFactory {

	/**
	 * Makes a new tree under the given parent on each call; createWidget returns the same.
	 */
	public Tree createTree(Composite parent) {
		// Border and horizontal scrolling; items are filled on demand.
		return buildTree(parent,false,false,false,false,true,true,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
