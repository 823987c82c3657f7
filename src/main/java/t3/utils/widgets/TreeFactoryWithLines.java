/*
 * Builds a bordered single-select tree with header, grid lines and horizontal scrolling, without
 * check boxes or virtual loading.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class TreeFactoryWithLines  extends WidgetFactory{

	public Tree createTree(Composite parent) {
		Tree t = buildTree(parent,true,true,false,false,true,false,true);
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
