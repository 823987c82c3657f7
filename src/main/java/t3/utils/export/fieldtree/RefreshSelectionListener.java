/*
 * Calls the panel's refresh each time the widget it listens to is selected, without looking at the
 * event.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {
	final ExportPanel panel;

	RefreshSelectionListener(ExportPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.refresh();
	}
}
