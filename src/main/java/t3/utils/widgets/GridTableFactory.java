package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same lined, bordered table as createTable, typed as a plain Widget.
 */
class GridTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Lines and a border, no header; cells are not highlighted as a whole row.
		return buildTable(parent,false,true,false,false,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
