/*
 * Makes borderless trees with a header, lines and horizontal scrolling through the shared
 * buildTree.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class BorderlessTreeFactory extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// Header, lines and horizontal scrolling, without a border.
		return buildTree(parent,true,true,false,false,false,false,true);
	}

	/**
	 * The generic entry point returns the same tree as createTree.
	 */
	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
