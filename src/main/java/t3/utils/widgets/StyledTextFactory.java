/*
 * Creates multi-line styled text widgets that wrap long lines, scroll vertically and draw a
 * border; createWidget returns the same widget.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

class StyledTextFactory extends WidgetFactory {
	public StyledText createStyledText(Composite parent) {
		return new StyledText(parent, SWT.MULTI | SWT.WRAP
				| SWT.V_SCROLL | SWT.BORDER);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createStyledText(parent);
	}
}
