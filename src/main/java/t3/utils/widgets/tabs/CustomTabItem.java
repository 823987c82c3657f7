package t3.utils.widgets.tabs;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

/**
 * A tab item that subclasses may extend to change its text and tooltip.
 */
public class CustomTabItem extends CTabItem {
    public CustomTabItem(CTabFolder parent, int style, int index) {
        super(parent, style, index);
    }

    /**
     * SWT refuses subclasses of its widgets unless this check is overridden to do nothing.
     */
    @Override
    protected void checkSubclass() {
        // subclassing is intended
    }
}
