/*
 * Keeps one program-wide map from a component key to its StateMap, created on the first
 * getInstance call and filled from an XML file in the program's folder. Callers read and replace
 * entries under the instance lock, and save writes the whole map back to the same file.
 */
package t3.utils.registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.XmlSerializer;

/**
 * The saved state of the open components by key, read at start and written at exit.
 */
public final class AppContext {
    private static final String FILE_NAME = "app-state.xml";
    private static AppContext instance;

    private Map<String, StateMap> states = new HashMap<>();

    private AppContext() {
    }

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
            // Loading runs inside the class-level lock, so a second caller waits until the map is
            // read instead of seeing an empty one.
            instance.load();
        }
        return instance;
    }

    /**
     * @return the saved state, or null when none is saved under the key
     */
    public synchronized StateMap getState(String key) {
        return states.get(key);
    }

    public synchronized void putState(String key, StateMap state) {
        states.put(key, state);
    }

    private void load() {
        Path path = AppDirectories.getFile(FILE_NAME);
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                // Replaces the empty map wholesale. If reading or the cast to Map fails, the error
                // is logged and the empty map stays, so every getState returns null.
                states = (Map<String, StateMap>) XmlSerializer.fromXML(in);
            } catch (IOException | RuntimeException e) {
                Logger.error(e, "Could not read {0}", path);
            }
        }
    }

    public synchronized void save() {
        Path path = AppDirectories.getFile(FILE_NAME);
        try (OutputStream out = Files.newOutputStream(path)) {
            XmlSerializer.write(states, out);
        } catch (IOException e) {
            Logger.error(e, "Could not save {0}", path);
        }
    }
}
