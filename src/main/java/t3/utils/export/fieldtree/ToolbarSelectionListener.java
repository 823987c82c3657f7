package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards a toolbar selection to the panel.
 */
class ToolbarSelectionListener extends SelectionAdapter {
	final ExportPanel panel;

	ToolbarSelectionListener(ExportPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.performToolbarAction();
	}
}
