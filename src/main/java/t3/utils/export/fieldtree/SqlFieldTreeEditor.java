package t3.utils.export.fieldtree;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.export.SqlColumnMapping;

/**
 * The field tree of a migration to SQL: each field with the column it becomes, the column's SQL
 * type in the target's dialect, and the types the field's values had. Column names and types are
 * edited in place.
 */
public class SqlFieldTreeEditor extends FieldTreeEditor {
	/**
	 * Set while a column name is being edited; the rows are not updated then.
	 */
	boolean editing;
	SqlFormat sqlDialect;
	/**
	 * Defaults to every SQL type. The order of this list is the index order of the type combo.
	 */
	private List<SqlType> types = List.of(SqlType.values());

	SqlFieldTreeEditor(Composite parent, SqlFormat sqlDialect, Consumer<TreeEntry> changeListener,
			Consumer<TreeEntry> exportAction) {
		super(parent, changeListener, exportAction);
		this.sqlDialect = sqlDialect;
		column("Field", 220).setLabelProvider(new FieldTextLabelProvider(this));
		TreeViewerColumn name = column("Column", 180);
		// Rows with children have no column of their own, so their cell stays blank.
		name.setLabelProvider(text(entry -> entry.hasChildren() ? "" : entry.getColumnName()));
		name.setEditingSupport(new ColumnNameEditingSupport(this, viewer, viewer));
		TreeViewerColumn type = column("SQL type", 150);
		type.setLabelProvider(new SqlTypeLabelProvider(this));
		type.setEditingSupport(new TypeEditingSupport());
		column("Types found", 160).setLabelProvider(text(entry -> entry.hasChildren() ? "" : entry.getTopTypeSummary()));
		viewer.addTreeListener(new ChildExpansionListener(this));
	}

	private TreeViewerColumn column(String title, int width) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		return column;
	}

	private static ColumnLabelProvider text(Function<SqlFieldTreeEntry, String> text) {
		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((SqlFieldTreeEntry) element);
			}
		};
	}

	/**
	 * Shows the types in the dialect.
	 */
	public void setSqlDialect(SqlFormat sqlDialect) {
		this.sqlDialect = sqlDialect;
		viewer.refresh();
	}

	/**
	 * The types a column can be given.
	 */
	public void setTypes(List<SqlType> types) {
		this.types = types;
	}

	public void updateEntry(TreeEntry entry) {
		// Left alone while a name is edited, so the row under the open editor is not redrawn.
		if (!editing) {
			viewer.update(entry, null);
		}
	}

	@Override
	protected void restore(TreeEntry applied, TreeEntry entry) {
		super.restore(applied, entry);
		// The mapping is rebuilt from its map form, rather than the applied entry's object being
		// set on the entry.
		SqlColumnMapping mapping = ((SqlFieldTreeEntry) applied).getColumnMapping();
		((SqlFieldTreeEntry) entry).setColumnMapping(SqlColumnMapping.fromMap(mapping.toMap()));
	}

	/**
	 * Picks the SQL type of a column from a list.
	 */
	private class TypeEditingSupport extends EditingSupport {
		TypeEditingSupport() {
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// A new editor each time, so its items follow the current dialect and type list.
			return new ComboBoxCellEditor(viewer.getTree(),
					types.stream().map(type -> type.toNativeSqlType(sqlDialect)).toArray(String[]::new), SWT.READ_ONLY);
		}

		@Override
		protected boolean canEdit(Object element) {
			// Only leaf rows have a type. Rows with children are not editable.
			return !((SqlFieldTreeEntry) element).hasChildren();
		}

		@Override
		protected Object getValue(Object element) {
			// A type missing from the list (indexOf gives -1) shows the first item.
			return Math.max(0, types.indexOf(((SqlFieldTreeEntry) element).getSqlType()));
		}

		@Override
		protected void setValue(Object element, Object value) {
			// The combo gives -1 when no item was picked. The type is then kept and no one is
			// told.
			if ((Integer) value >= 0) {
				((SqlFieldTreeEntry) element).setSqlType(types.get((Integer) value));
				viewer.update(element, null);
				changeListener.accept(rootEntry);
			}
		}
	}
}
