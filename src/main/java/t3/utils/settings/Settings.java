package t3.utils.settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.encryption.KeyStoreKind;

/**
 * The user's program settings, kept in a settings archive in the program's folder.
 */
public final class Settings {
    /**
     * Resolved in the program's folder through AppDirectories.
     */
    private static final String FILE_NAME = "settings.zip";
    private static final String RECENT_COUNT = "recentConnectionCount";
    private static final String KEY_STORE = "keyStore";
    /**
     * Archive keys with this prefix load into types with the prefix removed: "type.mongodump"
     * becomes "mongodump". toMap adds the prefix back.
     */
    private static final String TYPE_PREFIX = "type.";
    /**
     * Same rule for toolValues. Any key with neither prefix goes to values.
     */
    private static final String VALUE_PREFIX = "value.";
    /**
     * Created lazily; getInstance is synchronized, so only one instance is ever made.
     */
    private static Settings instance;

    private final SettingsMap values = new SynchronizedMapStorage(new HashMap());
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, String> toolValues = new ConcurrentHashMap<>();

    private Settings() {
    }

    /**
     * The settings, read from the archive on first use.
     */
    public static synchronized Settings getInstance() {
        // Only the first call reads the archive; later calls return the same object.
        if (instance == null) {
            instance = new Settings();
            instance.load();
        }
        return instance;
    }

    private Path getPath() {
        return AppDirectories.getFile(FILE_NAME);
    }

    /**
     * An archive that cannot be read is only logged, so getInstance still returns settings holding
     * whatever was loaded, usually nothing.
     */
    private void load() {
        try {
            ((Map<String, String>) PropertiesArchive.read(getPath())).forEach((key, value) -> {
                if (key.startsWith(TYPE_PREFIX)) {
                    types.put(key.substring(TYPE_PREFIX.length()), value);
                } else if (key.startsWith(VALUE_PREFIX)) {
                    toolValues.put(key.substring(VALUE_PREFIX.length()), value);
                } else {
                    values.put(key, value);
                }
            });
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not read the settings");
        }
    }

    /**
     * Errors are logged, not thrown, so callers cannot tell whether the write succeeded.
     */
    public synchronized void save() {
        try {
            PropertiesArchive.write(this, getPath());
        } catch (IOException e) {
            Logger.error(e, "Could not save the settings");
        }
    }

    /**
     * The inverse of load: the three maps are flattened back into one with their prefixes.
     */
    public Map toMap() {
        // A copy, so the prefixed keys added below do not end up in values.
        Map map = values.toMap();
        types.forEach((key, value) -> map.put(TYPE_PREFIX + key, value));
        toolValues.forEach((key, value) -> map.put(VALUE_PREFIX + key, value));
        return map;
    }

    /**
     * Where each tool and the shell are taken from, by tool name ("mongodump", "mongo"): a location
     * key such as "on_path". Kept by {@link #save()}.
     */
    public Map getTypes() {
        // The live map is returned, so a change made through it is written by the next save.
        return types;
    }

    /**
     * The chosen tools and shells as config strings ("mongodump:user_specified:AUTO|/path"), by
     * name and location ("mongodump:user_specified"). Kept by {@link #save()}.
     */
    public Map getValues() {
        return toolValues;
    }

    /**
     * The key store that keeps the encryption key; the default one unless the user chose another.
     */
    public KeyStoreKind getKeyStore() {
        String value = values.get(KEY_STORE);
        // A missing key reads as empty and gives the default. A name that is not a KeyStoreKind
        // constant makes valueOf throw.
        return value.isEmpty() ? KeyStoreKind.DefaultKeyStore : KeyStoreKind.valueOf(value);
    }

    public void setKeyStore(KeyStoreKind kind) {
        values.put(KEY_STORE, kind.name());
    }

    /**
     * How many of the connections are listed as recent; none at first.
     */
    public int getRecentCount() {
        // A missing or non-numeric value gives 0.
        return org.apache.commons.lang3.math.NumberUtils.toInt(values.get(RECENT_COUNT), 0);
    }

    public void setRecentCount(int count) {
        values.put(RECENT_COUNT, Integer.toString(count));
    }
}
