package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same property table as createTable, typed as a plain Widget.
 */
class PropertyTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header, lines and a border; rows are not highlighted as a whole.
		return buildTable(parent,true,true,false,false,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
