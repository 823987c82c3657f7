/*
 * Each call builds a new Tree through the inherited buildTree, and createWidget returns it; the
 * flags match SimpleTreeFactory's except the third, which is set here.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class MultiSelectTreeFactory extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// Multiple selection, border and horizontal scrolling.
		return buildTree(parent,false,false,true,false,true,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
