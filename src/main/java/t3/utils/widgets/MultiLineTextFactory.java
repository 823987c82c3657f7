package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

class MultiLineTextFactory extends WidgetFactory {
	public Text createText(Composite parent) {
		// The text is created with SWT.MULTI and SWT.BORDER and receives this factory.
		return new ManagedText(this, parent, SWT.MULTI | SWT.BORDER);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createText(parent);
	}
}
