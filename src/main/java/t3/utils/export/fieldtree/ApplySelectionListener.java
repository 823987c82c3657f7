/*
 * On selection, applies the tree editor's pending changes and only then hands its root entry to
 * the change listener, so the listener sees the applied tree.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplySelectionListener extends SelectionAdapter {
	final FieldTreeEditor treeEditor;

	ApplySelectionListener(FieldTreeEditor treeEditor) {
		this.treeEditor = treeEditor;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		treeEditor.applyChanges(true);
		treeEditor.changeListener.accept(treeEditor.rootEntry);
	}
}
