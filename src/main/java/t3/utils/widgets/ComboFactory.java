/*
 * Creates read-only, flat drop-down combos, so the user picks from listed items and cannot type
 * free text; createWidget returns the same combo.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

class ComboFactory extends WidgetFactory {
	public Combo createCombo(Composite parent) {
		return new Combo(parent,
				SWT.DROP_DOWN | SWT.READ_ONLY | SWT.FLAT);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createCombo(parent);
	}

}
