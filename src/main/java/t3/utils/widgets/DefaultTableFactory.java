/*
 * Each call builds a new Table through the inherited buildTable, and createWidget returns it; the
 * flags match MultiSelectTableFactory's except the third, which is clear here.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class DefaultTableFactory extends WidgetFactory {

	public Table createTable(Composite parent) {
		// Header, lines, single full-row selection and a border.
		return buildTable(parent,true,true,false,true,false,false,true);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
