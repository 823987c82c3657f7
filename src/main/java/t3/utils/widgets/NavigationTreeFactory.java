/*
 * Each call builds a new Tree through the inherited buildTree with all seven flags false, and
 * createWidget returns that same tree as a Widget.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class NavigationTreeFactory extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// No header, lines, border or horizontal scrolling.
		return buildTree(parent,false,false,false,false,false,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
