package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * createWidget returns the same compact table as createTable, typed as a plain Widget.
 */
class CompactTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header and single full-row selection; no lines or border.
		return buildTable(parent,true,false,false,true,false,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
