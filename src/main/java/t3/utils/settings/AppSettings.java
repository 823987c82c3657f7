package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.notice.NotificationType;
import t3.utils.AppDirectories;
import t3.utils.connman.type.ConnectionType;
import t3.utils.connman.version.ServerVersion;

/**
 * The program's own state between runs: notices the user opted out of, and window placement.
 */
public final class AppSettings {
    private static final String FILE_NAME = "app-settings.xml";
    private static final String DISMISSED_PREFIX = "dismissed.";
    private static final String TUTORIAL_DONT_SHOW_AGAIN = "tutorial.dontShowAgain";
    private static final String AI_PROVIDER = "ai.provider";
    private static AppSettings instance;

    /**
     * Wrapped for synchronized access, because the getters and setters below are not synchronized
     * themselves.
     */
    private final SettingsMap values = new SynchronizedMapStorage(new HashMap());
    private final SettingsStorage storage = new XmlStorage();
    /**
     * Concurrent, so callers may change it through getDismissedNotifications without a lock. It
     * reaches values only in save.
     */
    private final Map<NotificationType, ServerVersion> dismissedNotifications = new ConcurrentHashMap<>();
    private WindowStateStore windowStateStore;

    AppSettings() {
    }

    /**
     * The settings, read from the program's folder on first use.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            // Loaded inside the synchronized getInstance, so no caller ever sees settings that
            // have not been read yet.
            instance.load();
        }
        return instance;
    }

    void load() {
        Path path = AppDirectories.getFile(FILE_NAME);
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                // A missing or unreadable file leaves the defaults in place. The error is logged
                // and the program goes on.
                storage.readFrom(values, in);
            } catch (IOException | RuntimeException e) {
                Logger.error(e, "Could not read {0}", path);
            }
        }
        ((Map<String, String>) values.toMap()).forEach((key, value) -> {
            if (key.startsWith(DISMISSED_PREFIX)) {
                try {
                    // For example, "dismissed." followed by a NotificationType name, with a
                    // version string as the value, becomes an entry from that type to the parsed
                    // version.
                    dismissedNotifications.put(NotificationType.valueOf(key.substring(DISMISSED_PREFIX.length())),
                            ServerVersion.parse(value));
                } catch (IllegalArgumentException e) {
                    // A key that fails to parse is skipped rather than being fatal. It stays in
                    // values and is written back on save.
                    Logger.warn("Ignoring unknown setting {0}", key);
                }
            }
        });
    }

    public synchronized void save() {
        // Dismissals are copied into values just before writing. Removing one from the map leaves
        // a key that is already in values.
        dismissedNotifications.forEach((type, version) -> values.put(DISMISSED_PREFIX + type.name(), version.toString()));
        Path path = AppDirectories.getFile(FILE_NAME);
        try (OutputStream out = Files.newOutputStream(path)) {
            storage.writeTo(values, out);
        } catch (IOException e) {
            Logger.error(e, "Could not save {0}", path);
        }
    }

    /**
     * Opted-out notices by type, with the version they were issued for. Changes are kept by
     * {@link #save()}.
     */
    public Map<NotificationType, ServerVersion> getDismissedNotifications() {
        return dismissedNotifications;
    }

    /**
     * Whether the user asked not to be shown the tutorial again. Kept by {@link #save()}.
     */
    public boolean isTutorialDontShowAgain() {
        // An unset key gives "", which parses as false.
        return Boolean.parseBoolean(values.get(TUTORIAL_DONT_SHOW_AGAIN));
    }

    public void setTutorialDontShowAgain(boolean dontShowAgain) {
        values.put(TUTORIAL_DONT_SHOW_AGAIN, String.valueOf(dontShowAgain));
    }

    /**
     * The language-model service of the AI chat; OpenAI until the user picks another.
     */
    public ConnectionType getConnectionType() {
        String value = values.get(AI_PROVIDER);
        // An unset key gives "", so OpenAI is the default. A stored name that is not a
        // ConnectionType throws IllegalArgumentException.
        return value.isEmpty() ? ConnectionType.OPENAI : ConnectionType.valueOf(value);
    }

    public void setConnectionType(ConnectionType type) {
        values.put(AI_PROVIDER, type.name());
    }

    /**
     * A setting by its key; the empty string when it is not set. Kept by {@link #save()}.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Created and loaded on the first request, separately from these settings.
     */
    public synchronized WindowStateStore getWindowStateStore() {
        if (windowStateStore == null) {
            windowStateStore = new WindowStateStore();
            windowStateStore.load();
        }
        return windowStateStore;
    }
}
