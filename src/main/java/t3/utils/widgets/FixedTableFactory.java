package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same header-and-lines table as createTable, typed as a plain Widget.
 */
class FixedTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header and lines only; no border or full-row selection.
		return buildTable(parent,true,true,false,false,false,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
