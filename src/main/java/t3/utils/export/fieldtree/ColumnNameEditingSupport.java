/*
 * Lets the user rename the SQL column of a leaf field directly in the tree. Each edit builds a
 * fresh text cell editor and sets the editor's editing flag. A committed value is rejected with an
 * info dialog when any entry in the tree already uses that column name. Otherwise it is stored in
 * the entry's column mapping, the row is redrawn and the change listener receives the root entry.
 */
package t3.utils.export.fieldtree;

import com.google.common.base.Strings;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;

import t3.utils.gui.dialogs.MessageDialogs;

class ColumnNameEditingSupport extends EditingSupport {
	final CheckboxTreeViewer treeViewer;
	final SqlFieldTreeEditor treeEditor;

	ColumnNameEditingSupport(SqlFieldTreeEditor treeEditor, ColumnViewer viewer, CheckboxTreeViewer treeViewer) {
		super(viewer);
		this.treeEditor = treeEditor;
		this.treeViewer = treeViewer;
	}

	protected TextCellEditor createTextEditor(Object element) {
		treeEditor.editing = true;
		var editor = new ColumnNameCellEditor(treeEditor, treeViewer.getTree());
		editor.addListener(new ColumnNameEditorListener(this, element));

		return editor;
	}

	protected Object getValue(Object element) {
		var entry = (SqlFieldTreeEntry)element;
		return entry.getColumnMapping().name;
	}

	protected void setValue(Object element, Object value) {
		var entry = (SqlFieldTreeEntry)element;
		// An unchanged name returns early, which also keeps the duplicate scan below from matching
		// the entry against its own column name.
		if (entry.getColumnMapping().name.equals(value)) {
			return;
		}

		boolean duplicate = false;
		for (Object existingEntry : treeEditor.rootEntry.getAllDescendants()) {
			if (((SqlFieldTreeEntry)existingEntry).getColumnName().equals(value)) {
				duplicate = true;
				break;
			}
		}

		if (duplicate) {
			MessageDialogs.showInfo(treeViewer.getTree().getShell(), "Column name already exists", "A column with that name already exists. Please choose a different name.");
		} else {
			entry.setColumnName(value.toString());
			treeViewer.update(element, null);
			treeEditor.changeListener.accept(treeEditor.rootEntry);
		}
	}

	protected boolean canEdit(Object element) {
		var entry = (SqlFieldTreeEntry)element;
		// Parent rows have no column of their own, so only leaves with a non-empty field name can
		// be edited.
		if (entry.hasChildren()) {
			return false;
		}

		return !Strings.isNullOrEmpty(entry.getFieldName());
	}

	protected CellEditor getCellEditor(Object element) {
		return createTextEditor(element);
	}
}
