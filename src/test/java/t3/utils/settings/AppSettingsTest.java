/*
 * Checks that AppSettings keeps dismissed notifications across fresh instances, and that
 * unreadable files in the .3T folder under the home directory fall back to the defaults. Each test
 * points user.home at a temporary directory, builds a new AppSettings and loads it.
 */
package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.notice.NotificationType;
import t3.utils.connman.version.ServerVersion;

class AppSettingsTest {

    @Test
    void optOutsAreReadBackAtTheNextStart(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        AppSettings settings = new AppSettings();
        settings.load();
        // The dismissed map is keyed by notification type and holds the version that was
        // dismissed.
        settings.getDismissedNotifications().put(NotificationType.UPDATE_AVAILABLE, ServerVersion.of(1, 2, 3));
        settings.save();

        // A second instance stands for a restart, so the value has to come back from what save
        // wrote to disk.
        AppSettings restarted = new AppSettings();
        restarted.load();
        assertEquals(ServerVersion.of(1, 2, 3),
                restarted.getDismissedNotifications().get(NotificationType.UPDATE_AVAILABLE));
    }

    @Test
    void unreadableStateFallsBackToTheDefaults(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".3T"));
        // The stored size is a word where a size is expected, so it cannot be read as a size.
        Files.writeString(home.resolve(".3T/shell-size-position.settings"), "{\"main_size\": \"wide\"}");
        Files.writeString(home.resolve(".3T/app-settings.xml"), "not xml");

        AppSettings settings = new AppSettings();
        settings.load();
        assertFalse(settings.getDismissedNotifications().containsKey(NotificationType.UPDATE_AVAILABLE));
        // loadSize returns the given default Point when the stored entry cannot be used.
        assertEquals(new Point(1, 2), settings.getWindowStateStore().loadSize("main", new Point(1, 2)));
    }
}
