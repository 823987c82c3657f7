package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class HeaderTableFactory extends WidgetFactory {
	public Table createTable(Composite parent) {
		// Flag set for header tables, as defined by WidgetFactory.buildTable.
		return buildTable(parent, true, false, false, true, false, false, true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}
}
