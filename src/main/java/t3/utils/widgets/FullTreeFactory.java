/*
 * Builds trees with every buildTree flag turned on; createWidget returns the same tree, and the
 * flag meanings are set by WidgetFactory.buildTree.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class FullTreeFactory extends WidgetFactory {
	public Tree createTree(Composite parent) {
		return buildTree(parent, true, true, true, true, true, true, true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}
}
