/*
 * On selection, asks the tree editor to reset its changes, passing false where the apply listener
 * passes true.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionListener extends SelectionAdapter {
	final FieldTreeEditor treeEditor;

	ResetSelectionListener(FieldTreeEditor treeEditor) {
		this.treeEditor = treeEditor;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		treeEditor.resetChanges(false);
	}
}
