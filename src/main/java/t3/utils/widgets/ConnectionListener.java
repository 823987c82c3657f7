package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same multi-selection tree as createTree, typed as a plain Widget.
 */
class ConnectionListener extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// Multiple selection without header, lines, border or horizontal scrolling.
		return buildTree(parent,false,false,true,false,false,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
