/*
 * Supplies a tree column's text: an SQL field entry shows its display name, and any other element
 * shows an empty string.
 */
package t3.utils.export.fieldtree;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class FieldTextLabelProvider extends ColumnLabelProvider {
	final SqlFieldTreeEditor treeEditor;

	FieldTextLabelProvider(SqlFieldTreeEditor treeEditor) {
		this.treeEditor = treeEditor;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof SqlFieldTreeEntry) {
			return ((SqlFieldTreeEntry)element).getDisplayName();
		}

		return "";
	}
}
