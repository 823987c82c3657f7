package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same full-row bordered table as createTable, typed as a plain Widget.
 */
class StripedTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header, single full-row selection and a border; no lines.
		return buildTable(parent,true,false,false,true,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
