/*
 * Builds a bordered multi-select table showing header and grid lines; full-row selection comes
 * only from the Windows rule in buildTable.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

class TableFactoryWithFooter extends WidgetFactory{

	public Table createTable(Composite parent) {
		Table t = buildTable(parent,true,true,true,false,false,false,true);
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createTable(parent);
	}

}
