package t3.utils.widgets;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

/**
 * Editing of a table cell in a text box; subclasses read and write the value.
 */
public abstract class TextEditingSupport extends EditingSupport {
    /**
     * One editor is made per support and handed out for every element, so all cells of the column
     * share it.
     */
    private final TextCellEditor editor;

    protected TextEditingSupport(TableViewer viewer) {
        super(viewer);
        // The editor is built on the viewer's table so that it opens over the table's cells.
        editor = new TextCellEditor(viewer.getTable());
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }
}
