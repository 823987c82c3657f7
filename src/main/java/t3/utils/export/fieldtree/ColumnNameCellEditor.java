package t3.utils.export.fieldtree;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Tree;

/**
 * Edits a column name; a blank name is not taken. The tree editor counts as editing while it is
 * open.
 */
class ColumnNameCellEditor extends TextCellEditor {
	private final SqlFieldTreeEditor treeEditor;

	ColumnNameCellEditor(SqlFieldTreeEditor treeEditor, Tree tree) {
		super(tree);
		this.treeEditor = treeEditor;
		// A non-null message marks the value invalid; null, for any non-blank name, accepts it.
		setValidator(value -> StringUtils.isBlank((String) value) ? "A column needs a name" : null);
	}

	@Override
	public void activate() {
		super.activate();
		// Set after the editor is shown, so the tree editor counts as editing only once it is
		// open.
		treeEditor.editing = true;
	}

	@Override
	public void deactivate() {
		// also runs while the editor is made, before the tree editor is known
		if (treeEditor != null) {
			treeEditor.editing = false;
		}
		super.deactivate();
	}
}
