/*
 * Builds a bordered, virtual, single-select tree with header, check boxes per item, horizontal
 * scrolling and no grid lines.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class TreeFactoryPlainSelectable extends WidgetFactory{

	public Tree createTree(Composite parent) {
		Tree t = buildTree(parent,true,false,false,true,true,true,true);
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
