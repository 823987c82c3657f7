package t3.eldanex.gui.notice;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * The "(don't show again)" text: closes the notice on screen and opts out of it.
 */
class OptOutMouseListener extends MouseAdapter {
    final NotificationBanner banner;

    OptOutMouseListener(NotificationBanner banner) {
        this.banner = banner;
    }

    /**
     * Reacts to the release of any mouse button; closing goes through the banner, which holds the
     * current notice.
     */
    @Override
    public void mouseUp(MouseEvent e) {
        banner.closeCurrent(false);
    }
}
