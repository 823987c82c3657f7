package t3.utils.export.fieldtree;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Type column text; entries with children are group rows and show no SQL type.
 */
class SqlTypeLabelProvider extends ColumnLabelProvider {
	final SqlFieldTreeEditor treeEditor;

	SqlTypeLabelProvider(SqlFieldTreeEditor treeEditor) {
		this.treeEditor = treeEditor;
	}

	@Override
	public String getText(Object element) {
		var entry = (SqlFieldTreeEntry)element;
		if (entry.hasChildren()) {
			return "";
		}

		// The type is rendered in the editor's current dialect, so changing the dialect changes
		// every label.
		return entry.getColumnMapping().type.toNativeSqlType(treeEditor.sqlDialect);
	}
}
