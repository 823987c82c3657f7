/*
 * Resize listener that sets its browser widget visible each time a control it is registered on
 * reports a resize; the owner is only stored.
 */
package t3.eldanex.gui.welcome;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

public class BrowserShowOnResize extends ControlAdapter {
	
	final Browser browser;
	final PanelHost owner;

	public BrowserShowOnResize(PanelHost owner, Browser browser) {
		this.owner = owner;
		this.browser = browser;
	}
	
	public void controlResized(ControlEvent e) {
		this.browser.setVisible(true);
	}
}
