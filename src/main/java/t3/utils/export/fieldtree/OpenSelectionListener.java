/*
 * On selection, calls the tree editor's export, the same call ExportSelectionListener makes; the
 * event itself is ignored.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenSelectionListener extends SelectionAdapter {
	final FieldTreeEditor treeEditor;

	OpenSelectionListener(FieldTreeEditor treeEditor) {
		this.treeEditor = treeEditor;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		treeEditor.export();
	}
}
