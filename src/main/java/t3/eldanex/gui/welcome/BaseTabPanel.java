package t3.eldanex.gui.welcome;

import org.eclipse.swt.widgets.Composite;

import t3.utils.registry.AppContext;
import t3.utils.registry.StateMap;

/**
 * A panel shown as a tab of the main window, whose state is kept so that it is rebuilt at the
 * next start.
 */
public abstract class BaseTabPanel extends Composite {
    protected BaseTabPanel(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Registers the tab's state under its id.
     */
    public void initialize() {
        // The constructor does not call this. Call it once the subclass can answer getTabId and
        // getTabKey.
        AppContext.getInstance().putState(getTabId(), getTabKey());
    }

    public abstract String getTabId();

    public abstract StateMap getTabKey();
}
