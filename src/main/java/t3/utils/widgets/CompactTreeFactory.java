/*
 * Each call builds a new Tree through the inherited buildTree, and createWidget returns it; its
 * seven flags match NavigationTreeFactory's except the last, which is set here.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class CompactTreeFactory extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// Horizontal scrolling only.
		return buildTree(parent,false,false,false,false,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
