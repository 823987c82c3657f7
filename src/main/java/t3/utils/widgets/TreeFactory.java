/*
 * Builds trees with the second, fifth and seventh buildTree flags set and the rest cleared;
 * createWidget hands back the same tree.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class TreeFactory extends WidgetFactory {
	public Tree createTree(Composite parent) {
		// Flag set for trees, as defined by WidgetFactory.buildTree.
		return buildTree(parent, false, true, false, false, true, false, true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
