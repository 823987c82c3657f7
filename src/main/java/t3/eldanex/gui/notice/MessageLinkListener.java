package t3.eldanex.gui.notice;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

/**
 * A link in the banner's message. The banner's listeners get the link's target; a web link that
 * no listener is registered for opens in the system browser.
 */
class MessageLinkListener extends SelectionAdapter {
    final NotificationBanner banner;
    final boolean isStatusBar;

    MessageLinkListener(NotificationBanner banner, boolean isStatusBar) {
        this.banner = banner;
        this.isStatusBar = isStatusBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        String target = e.text;
        // With listeners registered, they get every link's target and nothing opens in the
        // browser.
        if (banner.listeners.isEmpty()) {
            // Without listeners only http and https links open, in any letter case; any other
            // target is ignored.
            if (target != null && target.matches("(?i)https?://.*")) {
                Program.launch(target);
            }
        } else {
            for (Consumer listener : banner.listeners) {
                listener.accept(target);
            }
        }
    }
}
