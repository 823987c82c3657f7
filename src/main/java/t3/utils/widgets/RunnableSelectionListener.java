/*
 * Runs the Runnable on every selection event of the widget it is added to; with a null action
 * events are ignored.
 */
package t3.utils.widgets;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {

	final SettingsOwner owner;
	final Runnable action;
	
	RunnableSelectionListener(SettingsOwner owner, Runnable action) {
		this.owner = owner;
		this.action = action;
	}
   
	@Override
	public void widgetSelected(SelectionEvent event) {
		if ( action != null ) {
			action.run();
		}
	}   
}
