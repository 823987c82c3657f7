/*
 * Tests the notification banner widget on a bare shell. Each test gets a new Shell holding a
 * banner and an empty dismissed-notification map in the shared AppSettings, and the shell is
 * disposed afterwards. The tests pump the display after showing a notice and before reading it.
 * They read the banner's package-visible fields messageLink, optOutContainer and optOutText
 * directly. They cover which notice is in front, replacement by type, dismissal, and the opt-out
 * that records the current version.
 */
package t3.eldanex.gui.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.utils.FeatureGuard;
import t3.utils.settings.AppSettings;

class NotificationBannerTest {
    private Shell shell;
    private NotificationBanner banner;

    @BeforeEach
    void openBanner() {
        shell = new Shell(Display.getDefault());
        shell.setLayout(new GridLayout());
        banner = new NotificationBanner(shell, SWT.NONE);
        // AppSettings is a singleton, so clearing the dismissed map stops an opt-out made in one
        // test from hiding notices in another.
        AppSettings.getInstance().getDismissedNotifications().clear();
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    /**
     * readAndDispatch returns false once no events are queued, so this drains the queue without
     * waiting for new work.
     */
    private static void pump() {
        while (Display.getDefault().readAndDispatch()) {
            // run the queued work
        }
    }

    @Test
    void showsTheNewestNoticeAndBringsThePreviousBackWhenItCloses() {
        banner.showWarning(NotificationType.UPDATE_AVAILABLE, "An update is ready");
        banner.showHint(NotificationType.SHELL_LINES_TRUNCATED, "Lines were cut");
        pump();
        assertEquals("Lines were cut", banner.messageLink.getText());
        // The newest notice takes the front whatever its level: a hint shown after a warning is
        // displayed first.
        assertEquals(NotificationLevel.HINT, banner.current().getLevel());

        banner.closeCurrent(true);
        // No pump is needed after closeCurrent, because the label already shows the previous
        // notice when it returns.
        assertEquals("An update is ready", banner.messageLink.getText());
        banner.closeCurrent(true);
        assertNull(banner.current());
        // Once the queue is empty there is no current notice and the link text is empty.
        assertEquals("", banner.messageLink.getText());
    }

    @Test
    void aNoticeReplacesTheQueuedOneOfItsTypeAndDismissRemovesIt() {
        banner.showMessage(NotificationType.RESULTS_OUT_OF_DATE, "first");
        banner.showMessage(NotificationType.UPDATE_AVAILABLE, "other");
        // A notice of a type already queued replaces it: "first" is gone, and closing "second"
        // leads straight to "other".
        banner.showMessage(NotificationType.RESULTS_OUT_OF_DATE, "second");
        pump();
        assertEquals("second", banner.current().getMessage());

        banner.closeCurrent(true);
        assertEquals("other", banner.current().getMessage());
        // Dismissing by type removes the notice that is showing, leaving neither type visible.
        banner.dismiss(NotificationType.UPDATE_AVAILABLE);
        pump();
        assertFalse(banner.isShowing(NotificationType.RESULTS_OUT_OF_DATE));
        assertFalse(banner.isShowing(NotificationType.UPDATE_AVAILABLE));
    }

    @Test
    void anOptedOutNoticeStaysAwayForItsVersionOnly() {
        banner.showWarningWithOptOut(NotificationType.TRIAL_ENDING_SOON, "Trial ends soon");
        pump();
        assertTrue(banner.optOutContainer.getVisible());
        // The handler reacts to a left-button mouse-up on the opt-out text, so the event carries
        // button 1.
        Event click = new Event();
        click.button = 1;
        banner.optOutText.notifyListeners(SWT.MouseUp, click);
        assertFalse(banner.isShowing(NotificationType.TRIAL_ENDING_SOON));
        // Opting out stores the type with the version from FeatureGuard, which is what later calls
        // check against.
        assertEquals(FeatureGuard.getServerVersion(),
                AppSettings.getInstance().getDismissedNotifications().get(NotificationType.TRIAL_ENDING_SOON));

        // Showing the same opt-out notice again while the version is unchanged leaves it hidden.
        banner.showWarningWithOptOut(NotificationType.TRIAL_ENDING_SOON, "Trial ends soon");
        pump();
        assertFalse(banner.isShowing(NotificationType.TRIAL_ENDING_SOON));

        // a notice without the opt-out is not affected by it
        banner.showWarning(NotificationType.TRIAL_ENDING_SOON, "Trial ends today");
        // The plain warning ignores the dismissed entry and is shown without the opt-out controls.
        pump();
        assertTrue(banner.isShowing(NotificationType.TRIAL_ENDING_SOON));
        assertFalse(banner.optOutContainer.getVisible());
    }
}
