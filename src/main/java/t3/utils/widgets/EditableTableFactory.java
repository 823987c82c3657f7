package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class EditableTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Flag set for editable tables, as defined by WidgetFactory.buildTable.
		return buildTable(parent, true, false, true, false, true, false, true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
