package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class WideTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Flag set for wide tables, as defined by WidgetFactory.buildTable.
		return buildTable(parent, true, true, true, true, true, false, false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
