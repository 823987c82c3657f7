package t3.utils.settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.encryption.KeyStoreKind;

/**
 * The user's program settings, kept in a settings archive in the program's folder.
 */
public final class Settings {
    private static final String FILE_NAME = "settings.zip";
    private static final String RECENT_COUNT = "recentConnectionCount";
    private static final String KEY_STORE = "keyStore";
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

    /**
     * The key store that keeps the encryption key; the default one unless the user chose another.
     */
    public KeyStoreKind getKeyStore() {
        String value = values.get(KEY_STORE);
        return value.isEmpty() ? KeyStoreKind.DefaultKeyStore : KeyStoreKind.valueOf(value);
    }

    public void setKeyStore(KeyStoreKind kind) {
        values.put(KEY_STORE, kind.name());
    }

    /**
     * How many of the connections are listed as recent; none at first.
     */
    public int getRecentCount() {
        return org.apache.commons.lang3.math.NumberUtils.toInt(values.get(RECENT_COUNT), 0);
    }

    public void setRecentCount(int count) {
        values.put(RECENT_COUNT, Integer.toString(count));
    }
}
