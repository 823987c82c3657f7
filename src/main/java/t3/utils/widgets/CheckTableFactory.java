package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class CheckTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Flag meanings are defined by WidgetFactory.buildTable; this set differs from the plain
		// table in the fifth and last flags.
		return buildTable(parent, true, true, false, false, true, false, true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
