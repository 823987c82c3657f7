/*
 * Each call builds a new Table through the inherited buildTable with all seven flags false, and
 * createWidget returns that same table as a Widget.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class SummaryTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// No header, lines, border or full-row selection.
		return buildTable(parent,false,false,false,false,false,false,false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
