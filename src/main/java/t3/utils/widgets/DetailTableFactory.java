/*
 * Each call builds a new Table through the inherited buildTable, and createWidget returns it; the
 * flags match FixedTableFactory's except the third, which is set here.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class DetailTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header, lines and multiple selection; no border.
		return buildTable(parent,true,true,true,false,false,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
