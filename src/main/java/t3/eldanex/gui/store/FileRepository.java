package t3.eldanex.gui.store;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import t3.utils.JsonFileStorage;

/**
 * Creates a key-value store backed by a JSON file.
 */
public class FileRepository extends InMemoryRepository {
    /** The performer of the file operations. */
    protected final JsonFileStorage storage;

    /** The JSON file containing the key-value store. */
    protected final Path file;

    /**
     * Create the entry store for the given file.  If the file does not exist, create an empty one.
     * @param pt the performer of the file operations
     * @param f the file containing the entry store, or will contain the store if it does not exist
     * @throws Exception if there are any issues creating the file or reading it into the in-memory store.
     */
    public FileRepository(JsonFileStorage pt, Path f) throws Exception {
        storage = pt;
        file = f;
        // The file is created and read during construction, so subclass overrides of load run
        // before subclass fields are set.
        init();
    }

    /**
     * Create an in-memory store and populate it with the store in the backing file.
     * @throws Exception if an error occurs reading from the file or populating the in-memory store.
     */
    private void init() throws Exception {
        createFileIfMissing();
        // Replaces the map created by the superclass constructor.
        entries = new ConcurrentHashMap();
        // If the file is empty, keep the empty map.
        if (file.toFile().length() == 0) return;
        // The file is read twice, once to check for null and once to load.
        if (storage.read(file) == null) return;
        load(storage.read(file));
    }

    /**
     * Populate the in-memory map from the provided backing map.
     * @param map the map read from the backing file
     * @throws Exception if an error occurs
     */
    protected void load(Map map) throws Exception {
        for(Object o: map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            entries.put((String) e.getKey(), e.getValue());
        }
    }

    /**
     * Create the backing file if it does not exist.
     * @throws Exception If the file cannot be created.
     */
    private void createFileIfMissing() throws Exception {
        if (!file.toFile().exists()) {
            try {
                // A new file starts as an empty JSON map, which init then skips as empty or loads
                // as no entries.
                storage.write(file, new ConcurrentHashMap());
            } catch (Exception ex) {
                Logger.error(ex, "Unable to create file " + file.toAbsolutePath() + ".");
                throw new Exception("Unable to create file " + file.toAbsolutePath() + ".", ex);
            }
        }
    }

    /**
     * Add a key-value to the repository.
     * @param key the mapping key
     * @param value the value associated with the key
     * @throws Exception if an error occurs
     */
    @Override
    public void put(String key, Object value) throws Exception {
        // Add an entry to the in-memory copy and save it to the file.
        Object saved = entries.get(key);
        entries.put(key, value);
        // The whole store is written on each change; on a failed write the in-memory map is rolled
        // back to its state before the change.
        if (!storage.write(file, snapshot())) {
            // A null previous value means the key was new, so rollback removes it instead.
            if (saved != null) {
                entries.put(key, saved);
            } else {
                entries.remove(key);
            }
            Logger.error("Failed to save to " + file.toAbsolutePath());
            throw new Exception("Failed to save to " + file.toAbsolutePath());
        }
    }

    /**
     * Remove a repository entry for the given key.
     * @param key the key
     * @throws Exception if an error occurs
     */
    @Override
    public void remove(String key) throws Exception {
        // A missing key is only logged at debug level, with no file write and no exception.
        if (!entries.containsKey(key)) {
            Logger.debug("Cannot remove from the repository because key-value pair for the given key not found.");
            return;
        }
        // Remove the entry from the in-memory copy and change the file.
        Object saved = entries.get(key);
        entries.remove(key);
        if (!storage.write(file, snapshot())) {
            // saved is never null here, because the key was present and the map holds no nulls.
            if (saved != null) {
                entries.put(key, saved);
            }
            Logger.error("Failed to remove from " + file.toAbsolutePath());
            throw new Exception("Failed to remove from " + file.toAbsolutePath());
        }
    }

    /**
     * Create an in-memory copy of the store.
     * @return the copy
     */
    protected Map snapshot() {
        // A shallow copy: the file write sees a fixed key set while the values are the same
        // objects.
        return new ConcurrentHashMap(entries);
    }
}
