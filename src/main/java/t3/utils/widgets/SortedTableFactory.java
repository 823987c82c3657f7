package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class SortedTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Flag set for sorted tables, as defined by WidgetFactory.buildTable.
		return buildTable(parent, false, true, false, true, false, false, false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
