/*
 * Lets a table cell edit the name of a command field as text; other row objects are not editable
 * and show an empty string.
 */
package t3.eldanex.gui.editor;

import org.eclipse.jface.viewers.TableViewer;

import app.utils.document.CommandField;
import t3.utils.widgets.TextEditingSupport;

public class NameEditingSupport extends TextEditingSupport {
	
	public NameEditingSupport(TableViewer viewer) {
		super(viewer);
	}
    
	
	@Override
	protected boolean canEdit(Object element) {
		return element instanceof CommandField;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof CommandField) {
			CommandField f = (CommandField) element;
			return f.getName();
		}
		return "";
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof CommandField) {
			CommandField f = (CommandField) element;
			// String.valueOf turns a null value into the text "null" instead of failing; update
			// then repaints the row with the new name.
			f.setName(String.valueOf(value));
			getViewer().update(element, null);
		}
	}
}
