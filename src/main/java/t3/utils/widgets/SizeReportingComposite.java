/*
 * A scrolled composite that reports every size it computes to a callback held in a shared
 * AtomicReference; the callback can be set, replaced or cleared at any time, and a null one is
 * skipped.
 */
package t3.utils.widgets;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

class SizeReportingComposite extends ScrolledComposite {
	final AtomicReference sizeCallback;

	SizeReportingComposite(Composite parent, int style, AtomicReference sizeCallback) {
		super(parent, style);
		this.sizeCallback = sizeCallback;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point ret = super.computeSize(wHint, hHint, changed);
		if (sizeCallback.get() != null) {
			((Consumer)sizeCallback.get()).accept(ret);
		}
		return ret;
	}
}
