/*
 * Starts the tree editor's export whenever the widget it listens to is selected; the event details
 * are not used.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExportSelectionListener extends SelectionAdapter {
	final FieldTreeEditor treeEditor;

	ExportSelectionListener(FieldTreeEditor treeEditor) {
		this.treeEditor = treeEditor;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		treeEditor.export();
	}
}
