package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * A composite laid out again by a {@link LayoutRefreshListener} when its content changes.
 */
class AutoLayoutComposite extends Composite {
    /**
     * Only its type differs from a plain Composite.
     */
    AutoLayoutComposite(Composite parent, int style) {
        super(parent, style);
    }
}
