package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text that knows the factory that made it.
 */
class ManagedText extends Text {
    final WidgetFactory factory;

    ManagedText(WidgetFactory factory, Composite parent, int style) {
        super(parent, style);
        this.factory = factory;
    }

    /**
     * Without this override SWT throws when Text is subclassed outside its own package.
     */
    @Override
    protected void checkSubclass() {
        // subclassing is intended
    }
}
