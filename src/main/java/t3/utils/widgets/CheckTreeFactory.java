package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same check tree as createTree; only the flags passed to buildTree set
 * its style.
 */
class CheckTreeFactory extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// Check boxes, border and horizontal scrolling; no header or lines.
		return buildTree(parent,false,false,false,true,true,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
