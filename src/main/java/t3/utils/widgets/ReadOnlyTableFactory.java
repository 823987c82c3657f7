package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class ReadOnlyTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Flag set for read-only tables, as defined by WidgetFactory.newTable.
		return WidgetFactory.newTable(parent, false, false, true, false, false, false, true);
	}

	@Override
	public Widget create(Composite parent) {
		return createTable(parent);
	}

}
