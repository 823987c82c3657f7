/*
 * Supplies editing support whose control composite is created directly on the viewer's control,
 * filling the available width and centred vertically.
 */
package t3.utils.widgets;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class BaseCompositeEditor extends CompositeEditingSupport {
	public BaseCompositeEditor(ColumnViewer viewer) {
		super(viewer);
	}

	@Override
	protected Composite createControlComposite() {
		// The cast requires the viewer's control to be a Composite.
		Composite composite = new Composite((Composite) getViewer().getControl(),
				SWT.NONE);
		composite.setLayoutData(GridDataBuilder.create().grab(true, false)
				.align(SWT.FILL, SWT.CENTER).build());
		return composite;
	}
}
