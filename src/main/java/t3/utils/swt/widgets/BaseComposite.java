package t3.utils.swt.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of the program's own composites.
 */
public class BaseComposite extends Composite {
    /**
     * Adds nothing to Composite; the style bits pass straight through.
     */
    public BaseComposite(Composite parent, int style) {
        super(parent, style);
    }
}
