/*
 * Makes check box buttons; createWidget gives the same button to callers of the generic factory.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

class CheckButtonFactory extends WidgetFactory {

	public Button createButton(Composite parent) {
		// Check box.
		return new Button(parent, SWT.CHECK);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createButton(parent);
	}

}
