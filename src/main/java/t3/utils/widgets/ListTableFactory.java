package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same plain list table as createTable, typed as a plain Widget.
 */
class ListTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// A plain list: no header or lines, single full-row selection and a border.
		return buildTable(parent,false,false,false,true,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
