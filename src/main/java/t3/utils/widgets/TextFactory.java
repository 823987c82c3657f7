/*
 * Each call makes a new Text with the SWT.SINGLE and SWT.BORDER styles under the parent, and
 * createWidget returns it as a plain Widget.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

class TextFactory extends WidgetFactory {

	public Text createText(Composite parent) {
		// Single-line bordered field.
		return new Text(parent, SWT.SINGLE | SWT.BORDER);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createText(parent);
	}

}
