package t3.utils.settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;

/**
 * The user's program settings, kept in a settings archive in the program's folder.
 */
public final class Settings {
    private static final String FILE_NAME = "settings.zip";
    private static Settings instance;

    private final SettingsMap values = new SynchronizedMapStorage(new HashMap());

    private Settings() {
    }

    /**
     * The settings, read from the archive on first use.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            instance.load();
        }
        return instance;
    }

    private Path getPath() {
        return AppDirectories.getFile(FILE_NAME);
    }

    private void load() {
        try {
            ((Map<String, String>) PropertiesArchive.read(getPath())).forEach(values::put);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not read the settings");
        }
    }

    public synchronized void save() {
        try {
            PropertiesArchive.write(this, getPath());
        } catch (IOException e) {
            Logger.error(e, "Could not save the settings");
        }
    }

    public Map toMap() {
        return values.toMap();
    }
}
