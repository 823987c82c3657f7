package t3.eldanex.gui.notice;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The banner's close button: removes the notice on screen without opting out of it.
 */
class CloseButtonListener extends SelectionAdapter {
    final NotificationBanner banner;

    CloseButtonListener(NotificationBanner banner) {
        this.banner = banner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Closes whatever notice the banner shows at the moment of the click; the flag is always
        // true here.
        banner.closeCurrent(true);
    }
}
