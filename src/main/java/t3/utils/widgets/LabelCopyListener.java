/*
 * On selection, copies the text of the held control via ClipboardUtils.copy when it is a Label or
 * a TextControl; any other control type leaves the clipboard untouched.
 */
package t3.utils.widgets;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.ClipboardUtils;

class LabelCopyListener extends SelectionAdapter {

	final Control control;
	
	LabelCopyListener(Control control) {
		this.control = control;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		if ( control instanceof Label ) {
			ClipboardUtils.copy(((Label)control).getText());
		}
		else if ( control instanceof TextControl ) {
			TextControl t = (TextControl)control;
			ClipboardUtils.copy(t.getText());
		}
	}   
}
