/*
 * Builds tables with only the first two buildTable flags set, their meanings defined by
 * WidgetFactory.buildTable; createWidget returns the same table.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class PlainTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		return buildTable(parent, true, true, false, false, false, false, false);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
