/*
 * On each event it forces a relayout of the target composite, marking its children changed and
 * laying out all descendants through layout(true, true).
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class LayoutRefreshListener implements Listener {
	final AutoLayoutComposite target;
	final AutoLayoutComposite source;

	LayoutRefreshListener(AutoLayoutComposite source, AutoLayoutComposite target) {
		this.source = source;
		this.target = target;
	}

	public void handleEvent(Event event) {
		target.layout(true, true);
	}
}
