/*
 * Builds a bordered multi-select tree with grid lines, no header, no check boxes, horizontal
 * scrolling and non-virtual items.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class TreeFactoryNoHeader  extends WidgetFactory{

	public Tree createTree(Composite parent) {
		Tree t = buildTree(parent,false,true,true,false,true,false,true);
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
