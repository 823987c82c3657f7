/*
 * Creates a flat tool bar through buildToolBar with SWT.NO_FOCUS added, so the bar does not grab
 * keyboard focus on clicks.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;

class ToolBarFactory extends WidgetFactory {

	public ToolBar createToolBar(Composite parent) {
		return buildToolBar(parent, SWT.NO_FOCUS);
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createToolBar(parent);
	}

}
