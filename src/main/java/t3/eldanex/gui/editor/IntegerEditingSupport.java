/*
 * Edits a table cell as text and stores it back as a whole number. getValue shows the field's
 * value as a string, or an empty string when it is null. setValue parses the typed text, writes
 * the int and the integer field type, refreshes the row and then notifies the listener.
 */
package t3.eldanex.gui.editor;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.TableViewer;

import app.utils.document.CommandField;
import app.utils.document.FieldType;
import t3.utils.widgets.TextEditingSupport;

public class IntegerEditingSupport extends TextEditingSupport {
    final private Consumer listener;
	
	public IntegerEditingSupport(TableViewer viewer, Consumer c) {
		super(viewer);
		listener = c;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof CommandField;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof CommandField) {
			CommandField f = (CommandField) element;
			Object value = f.getValue();
			if (value == null)
				return "";
			else
				return value.toString();
		}
		return "";
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof CommandField && value instanceof String) {
			CommandField f = (CommandField) element;
			int sanitizedParsedInt;
			try {
				// Text that is not a plain base-10 int, such as "12.5", "abc" or a number beyond
				// the Integer range, ends the method here. The field then keeps its old value and
				// type, and the listener is not called.
				sanitizedParsedInt = Integer.parseInt((String) value);
			} catch (NumberFormatException nfe) {
				return;
			}
			f.setValue(sanitizedParsedInt);
			f.setType(FieldType.NUMBER_INT);
			getViewer().update(element, null);
			// The listener receives null, so it learns only that some value changed, not which
			// one.
			listener.accept(null);
		}
	}
}
