/*
 * When the widget it listens to is selected, passes the held combo's current text to
 * ClipboardUtils.copy, read at event time.
 */
package t3.utils.widgets;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

import t3.utils.ClipboardUtils;

class ComboCopyListener extends SelectionAdapter {

	final Combo combo;
	
	ComboCopyListener(Combo combo) {
		this.combo = combo;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		ClipboardUtils.copy(combo.getText());
	}   

}
