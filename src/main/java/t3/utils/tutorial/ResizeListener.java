package t3.utils.tutorial;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Lays the page out again when it is resized, so that the browser follows its size.
 */
class ResizeListener extends ControlAdapter {
    final TutorialPage page;
    final Browser browser;

    ResizeListener(TutorialPage page, Browser browser) {
        this.page = page;
        this.browser = browser;
    }

    @Override
    public void controlResized(ControlEvent e) {
        // Marks the browser as changed, so that it and its parents up to the page are laid out
        // again.
        page.layout(new Control[] { browser });
    }
}
