package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * A composite that holds {@link PanelComposite}s.
 */
class Panel extends Composite {
    /**
     * The style bits pass unchanged to Composite.
     */
    Panel(Composite parent, int style) {
        super(parent, style);
    }
}
