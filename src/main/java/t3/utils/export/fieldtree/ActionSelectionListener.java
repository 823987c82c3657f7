/*
 * Forwards every selection event of the widget it is added to into the panel's performAction,
 * without reading the event.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {
	final ExportPanel panel;

	ActionSelectionListener(ExportPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.performAction();
	}
}
