package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same single-selection bordered tree as createTree, typed as a plain
 * Widget.
 */
class ConnectionException extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// Single selection with a border; no header, lines or horizontal scrolling.
		return buildTree(parent,false,false,false,false,true,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
