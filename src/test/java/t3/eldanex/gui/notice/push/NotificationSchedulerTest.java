/*
 * Tests push notifications fetched from a local PushFeedStandIn server and shown as popup shells.
 * FEED holds five entries, some limited by version or edition. The first test expects the
 * scheduler's poll to show exactly "For all" and "This one", acknowledges one through its button,
 * and checks that later polls show only the other, including after seenIds is reset as at a new
 * start. That relies on the acknowledgement being written to NotificationStore's file. The second
 * test shows that the fetcher returns an empty list on a missing server, a 404, an error reply or
 * non-JSON, and all five entries otherwise, so filtering happens after fetching. Popups are found
 * by window title, and any left open are disposed after each test.
 */
package t3.eldanex.gui.notice.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.push.PushFeedStandIn;
import t3.common.net.http.WebClient;
import t3.utils.gui.notify.popup.PopupKind;

class NotificationSchedulerTest {
    /**
     * Only the first and the fifth entries are expected to apply to the running program. Each of
     * the others carries a minVersion, maxVersion or edition list that leaves it out.
     */
    private static final String FEED = """
            {"results": [
              {"id": "00000000-0000-0000-0000-000000000001", "title": "For all", "message": "m"},
              {"id": "00000000-0000-0000-0000-000000000002", "title": "Newer", "message": "m", "minVersion": "2.0"},
              {"id": "00000000-0000-0000-0000-000000000003", "title": "Older", "message": "m", "maxVersion": "0.9"},
              {"id": "00000000-0000-0000-0000-000000000004", "title": "Other edition", "message": "m", "editions": ["ENTERPRISE"]},
              {"id": "00000000-0000-0000-0000-000000000005", "title": "This one", "message": "m",
               "minVersion": "1.0", "maxVersion": "1.0.0", "editions": ["FREE", "PRO"]}
            ]}""";

    @AfterEach
    void closePopups() {
        popups().forEach(Shell::dispose);
    }

    /**
     * Popups are told apart from other shells only by their window title matching the
     * PUSH_NOTIFICATION label.
     */
    private static List<Shell> popups() {
        return Arrays.stream(Display.getDefault().getShells())
                .filter(s -> PopupKind.PUSH_NOTIFICATION.getLabel().equals(s.getText()))
                .toList();
    }

    /**
     * Each popup's first child is the label holding the title. Sorting makes the result
     * independent of the order the shells were opened in.
     */
    private static List<String> titles() {
        return popups().stream().map(s -> ((Label) s.getChildren()[0]).getText()).sorted().toList();
    }

    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Allows 10_000 ms in all. When no event is waiting, the loop sleeps 10 ms instead of
        // spinning while background work runs, and the assertion fails the test on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!Display.getDefault().readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Runs one poll on the test thread with a new fetcher, then drains the queue so any popups it
     * dispatched exist before the assertions.
     */
    private static void pollNow() {
        new NotificationPollTask(new NotificationFetcher(WebClient.create())).run();
        while (Display.getDefault().readAndDispatch()) {
            // show what the poll dispatched
        }
    }

    @Test
    void startShowsTheApplicableNotificationsAndAnAcknowledgedOneStaysAway(@TempDir Path dir) throws Exception {
        Path store = NotificationStore.getInstance().getFilePath();
        // Deleting the store file stops acknowledgements from an earlier run from hiding notices.
        // The parent directory is created for the write that acknowledging makes.
        Files.deleteIfExists(store);
        Files.createDirectories(store.getParent());
        Path feed = Files.writeString(dir.resolve("feed.json"), FEED);
        // The feed server listens on the default port because the fetchers here are built with no
        // address.
        try (PushFeedStandIn server = PushFeedStandIn.start(PushFeedStandIn.DEFAULT_PORT, feed)) {
            NotificationScheduler.start();
            // start shows the popups asynchronously, so the test pumps until both are open.
            pumpUntil(() -> popups().size() == 2);
            assertEquals(List.of("For all", "This one"), titles());

            Shell acknowledged = popups().stream()
                    .filter(s -> ((Label) s.getChildren()[0]).getText().equals("For all")).findFirst().get();
            // The first Button among the popup's children is the acknowledge control, and firing
            // Selection on it closes the popup.
            Arrays.stream(acknowledged.getChildren()).filter(Button.class::isInstance).findFirst().get()
                    .notifyListeners(SWT.Selection, null);
            assertEquals(List.of("This one"), titles());
            // Acknowledging writes the store file.
            assertTrue(Files.exists(store));

            // the next poll: one is seen, the other still open
            pollNow();
            assertEquals(List.of("This one"), titles());

            // at the next start only the unacknowledged one comes back
            closePopups();
            // Clearing seenIds, with the popups closed, acts like a fresh start. Only the store
            // file then keeps "For all" away.
            NotificationScheduler.seenIds = null;
            pollNow();
            assertEquals(List.of("This one"), titles());
        }
    }

    @Test
    void anErrorReplyOrAMissingFeedGivesNothing(@TempDir Path dir) throws Exception {
        NotificationFetcher fetcher = new NotificationFetcher(WebClient.create());
        // Nothing is listening yet, and the fetcher gives an empty list rather than throwing.
        assertTrue(fetcher.fetch().isEmpty(), "no server");
        Path feed = dir.resolve("feed.json");
        try (PushFeedStandIn server = PushFeedStandIn.start(PushFeedStandIn.DEFAULT_PORT, feed)) {
            // The feed file has not been written yet, so the server replies 404.
            assertTrue(fetcher.fetch().isEmpty(), "404 without a feed file");
            // An "error" member placed before results makes the reply count as failed, even though
            // results are present.
            Files.writeString(feed, FEED.replace("{\"results\"", "{\"error\": {\"message\": \"down\"}, \"results\""));
            assertTrue(fetcher.fetch().isEmpty(), "error reply");
            Files.writeString(feed, "<html>");
            assertTrue(fetcher.fetch().isEmpty(), "not JSON");
            Files.writeString(feed, FEED);
            // All five entries come back, none filtered by version or edition.
            assertEquals(5, fetcher.fetch().size());
        }
    }
}
