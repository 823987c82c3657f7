/*
 * Pairs a menu with a menu item, rejecting null for either at construction with the
 * NullPointerException thrown by Guava Preconditions.
 */
package t3.utils.widgets;

import com.google.common.base.Preconditions;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuPair {
	public final Menu menu;
	public final MenuItem menuItem;

	public MenuPair(Menu menu, MenuItem menuItem) {
		Preconditions.checkNotNull(menu);
		Preconditions.checkNotNull(menuItem);
		this.menu = menu;
		this.menuItem = menuItem;
	}
}
