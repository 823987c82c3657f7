/*
 * Each call builds a new Tree through the inherited buildTree, and createWidget returns it; the
 * flags match CompactTreeFactory's except the second, which is set here.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

class OutlineTreeFactory extends WidgetFactory {

	public Tree createTree(Composite parent) {
		// Lines and horizontal scrolling; no header or border.
		return buildTree(parent,false,true,false,false,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTree(parent);
	}

}
