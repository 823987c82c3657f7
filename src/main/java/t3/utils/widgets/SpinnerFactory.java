/*
 * Each call makes a new Spinner with only the SWT.BORDER style under the parent, and createWidget
 * returns it as a plain Widget.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

class SpinnerFactory extends WidgetFactory {

	public Spinner createSpinner(Composite parent) {
		// Bordered number field.
		return new Spinner(parent, SWT.BORDER);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createSpinner(parent);
	}

}
