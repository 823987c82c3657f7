/*
 * Builds a borderless single-select table with header and grid lines, whose selection highlight
 * spans the full row everywhere.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class SingleHeaderTableFactory  extends WidgetFactory{

	public Table createTable(Composite parent) {
		Table t = buildTable(parent,true,true,false,true,false,false,false);
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
