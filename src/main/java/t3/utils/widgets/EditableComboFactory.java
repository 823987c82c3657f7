/*
 * Creates a flat drop-down combo; without SWT.READ_ONLY its text field accepts typing, so users
 * can enter values not listed.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

class EditableComboFactory extends WidgetFactory{

	public Combo createCombo(Composite parent) {
		return new Combo(parent, SWT.FLAT | SWT.DROP_DOWN);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createCombo(parent);
	}

}
