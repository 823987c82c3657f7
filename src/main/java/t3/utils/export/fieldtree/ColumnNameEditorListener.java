package t3.utils.export.fieldtree;

import org.eclipse.jface.viewers.ICellEditorListener;

/**
 * Ends the editing of a column name when the value is taken or the edit cancelled, and shows the
 * row again.
 */
class ColumnNameEditorListener implements ICellEditorListener {
	final ColumnNameEditingSupport editingSupport;
	final Object element;

	ColumnNameEditorListener(ColumnNameEditingSupport editingSupport, Object element) {
		this.editingSupport = editingSupport;
		this.element = element;
	}

	@Override
	public void applyEditorValue() {
		// Applying ends the editing; the row is refreshed only on cancel.
		editingSupport.treeEditor.editing = false;
	}

	@Override
	public void cancelEditor() {
		editingSupport.treeEditor.editing = false;
		// The row is refreshed so that it shows the stored name again, not the cancelled text.
		editingSupport.treeEditor.updateEntry((TreeEntry) element);
	}

	@Override
	public void editorValueChanged(boolean oldValidState, boolean newValidState) {
		// Every change counts as editing, valid or not.
		editingSupport.treeEditor.editing = true;
	}
}
