/*
 * Forwards every mouse double-click on the control it is added to into the given BookmarkPanel's
 * handleDoubleClick.
 */
package t3.utils.saved.queries.bookmarks;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickListener extends MouseAdapter {

	final BookmarkPanel target;

	DoubleClickListener(BookmarkPanel target) {
		this.target = target;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		target.handleDoubleClick();
	}
}
