package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.notice.NotificationType;
import t3.utils.connman.version.ServerVersion;

class AppSettingsTest {

    @Test
    void optOutsAndWindowStateAreReadBackAtTheNextStart(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        AppSettings settings = new AppSettings();
        settings.load();
        settings.getDismissedNotifications().put(NotificationType.UPDATE_AVAILABLE, ServerVersion.of(1, 2, 3));
        settings.save();
        WindowStateStore windows = settings.getWindowStateStore();
        windows.saveSize("main", new Point(800, 600));
        windows.saveLocation("main", new Point(10, 20));
        windows.saveMaximized("main", true);

        AppSettings restarted = new AppSettings();
        restarted.load();
        assertEquals(ServerVersion.of(1, 2, 3),
                restarted.getDismissedNotifications().get(NotificationType.UPDATE_AVAILABLE));
        WindowStateStore restored = restarted.getWindowStateStore();
        assertEquals(new Point(800, 600), restored.loadSize("main", null));
        assertEquals(new Point(10, 20), restored.loadLocation("main", null));
        assertTrue(restored.loadMaximized("main", false));
    }

    @Test
    void unreadableStateFallsBackToTheDefaults(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".3T"));
        Files.writeString(home.resolve(".3T/shell-size-position.settings"), "{\"main_size\": \"wide\"}");
        Files.writeString(home.resolve(".3T/app-settings.xml"), "not xml");

        AppSettings settings = new AppSettings();
        settings.load();
        assertFalse(settings.getDismissedNotifications().containsKey(NotificationType.UPDATE_AVAILABLE));
        assertEquals(new Point(1, 2), settings.getWindowStateStore().loadSize("main", new Point(1, 2)));
    }
}
