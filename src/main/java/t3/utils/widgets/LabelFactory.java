/*
 * Each call makes a new Label with no style bits under the parent, and createWidget returns it
 * through the WidgetFactory method it overrides.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

class LabelFactory extends WidgetFactory {

	public Label createLabel(Composite parent) {
		// Plain label.
		return new Label(parent, SWT.NONE);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createLabel(parent);
	}

}
