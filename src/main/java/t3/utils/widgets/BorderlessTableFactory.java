package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class BorderlessTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header, lines and single full-row selection, without a border.
		return buildTable(parent,true,true,false,true,false,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		// Every widget from this factory is such a table.
		return createTable(parent);
	}

}
