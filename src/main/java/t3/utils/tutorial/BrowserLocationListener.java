package t3.utils.tutorial;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;

/**
 * Catches the page's navigation: "action:..." locations are the page's buttons, handed to the
 * page after the event; web links open outside. Both leave the page where it is.
 */
class BrowserLocationListener extends LocationAdapter {
    static final String ACTION_PREFIX = "action:";

    final TutorialPage page;

    BrowserLocationListener(TutorialPage page) {
        this.page = page;
    }

    @Override
    public void changing(LocationEvent event) {
        String location = event.location;
        if (location.startsWith(ACTION_PREFIX)) {
            // Cancelled so that the browser does not try to load the action location.
            event.doit = false;
            String action = location.substring(ACTION_PREFIX.length());
            // The action runs after this event returns, not inside the browser's navigation; by
            // then the page may be disposed.
            page.getDisplay().asyncExec(() -> {
                if (!page.isDisposed()) {
                    page.handleAction(action);
                }
            });
        } else if (location.startsWith("http://") || location.startsWith("https://")) {
            // The page stays where it is and the link goes to openLink.
            event.doit = false;
            page.openLink(location);
        }
    }
}
