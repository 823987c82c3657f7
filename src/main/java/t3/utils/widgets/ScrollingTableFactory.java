package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same multi-selection table as createTable, typed as a plain Widget.
 */
class ScrollingTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header, multiple full-row selection and a border; no lines.
		return buildTable(parent,true,false,true,true,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
