/*
 * Calls activate on the owner after a double-click, or after a mouse release inside the owner's
 * icon area.
 */
package t3.utils.widgets;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;

class DoubleClickOpenListener extends MouseAdapter {
	
	final TableTarget owner;
	
	DoubleClickOpenListener(TableTarget owner) {
		this.owner = owner;
	}
   
	@Override
	public void mouseDoubleClick(MouseEvent event) {
		owner.activate();
	}
	
	@Override
	public void mouseUp(MouseEvent event) {
		
		// a click inside the icon's area also activates
		
		IconSpec iconSpec = owner.getIconSpec();
		Rectangle bounds = iconSpec.getIcon().getBounds();
		final int x = iconSpec.getWidth();
		final int y = iconSpec.getHeight();
		// The area starts at the spec's width and height, used as x and y, and spans the icon's
		// size; edges are excluded.
		if ( event.x > x && event.x < x+bounds.width && event.y > y && event.y < y+bounds.height ) {
			owner.activate();
		}
	}
}
