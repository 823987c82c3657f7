/*
 * Builds a bordered multi-select table with a header but no grid lines; full-row selection is set
 * only on Windows.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class TableFactoryNoLines  extends WidgetFactory{

	public Table createTable(Composite parent) {
		Table t = buildTable(parent,true,false,true,false,false,false,true);
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
