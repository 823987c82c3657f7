/*
 * Checks that QuickstartProgress, a shared singleton, marks features from events raised while the
 * GUI runs and stores them so that loadProgress can restore them at the next start. The test first
 * clears and writes an empty set, then runs the events inside the application's event loop and
 * closes the shell so that main returns. Finally it clears memory and reloads the set from
 * storage.
 */
package t3.utils.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.welcome.WhatsNewFeature;
import t3.utils.eventbus.EventBus;
import t3.utils.eventbus.EventType;

class QuickstartProgressTest {

    @Test
    void eventsAtRunTimeMarkFeaturesThatAreReadBackAtTheNextStart(@TempDir Path home) {
        // user.home is pointed at the temporary directory before the singleton is used, so this
        // run's progress does not mix with the real home's.
        System.setProperty("user.home", home.toString());
        QuickstartProgress progress = QuickstartProgress.INSTANCE;
        progress.getProgress().clear();
        // An empty set is written first, so the reload at the end can only see what this run
        // stored.
        progress.writeProgress();

        // The task is queued before main starts the event loop and runs once that loop does.
        Display.getDefault().asyncExec(() -> {
            try {
                ProgressTracker.INSTANCE.markBulkUpdate();
                // Marking bulk update twice still leaves one entry in the set.
                ProgressTracker.INSTANCE.markBulkUpdate();
                progress.receive(EventType.CONNECTED, new Document());
                // an event that stands for no feature
                EventBus.INSTANCE.logInAppBannerShown("UPDATE_AVAILABLE", "An update is ready");
                assertEquals(Set.of(WhatsNewFeature.BULK_UPDATE, WhatsNewFeature.MAKE_CONNECTION), progress.getProgress());
            } finally {
                // The main shell is closed even when an assertion fails, so GuiController.main
                // returns and the test does not hang.
                GuiController.getShell().close();
            }
        });
        GuiController.main(new String[0]);

        progress.getProgress().clear();
        // Clearing and then loading proves that the expected set came back from storage, not from
        // memory.
        progress.loadProgress();
        assertEquals(Set.of(WhatsNewFeature.BULK_UPDATE, WhatsNewFeature.MAKE_CONNECTION), progress.getProgress());
    }
}
