/*
 * Builds a borderless single-select tree; among buildTree's optional flags only horizontal
 * scrolling is switched on, no header or lines.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class TreeFactoryPlain extends WidgetFactory{

	public Tree createTree(Composite parent) {
		Tree t = buildTree(parent,false,false,false,false,false,false,true);
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
