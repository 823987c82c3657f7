package t3.eldanex.gui.store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

/**
 * An in-memory backed key-value store.
 */
public class InMemoryRepository implements Repository {
    protected Map entries;

    /** Initialize the in-memory store. */
    public InMemoryRepository() {
        // A ConcurrentHashMap rejects null keys and values, so put and containsKey throw on null.
        entries = new ConcurrentHashMap();
    }

    /**
     * Add a key-value to the repository.
     * @param key the mapping key
     * @param value the value associated with the key
     * @throws Exception if an error occurs
     */
    @Override
    public void put(String key, Object value) throws Exception {
        entries.put(key, value);
    }

    /**
     * Remove a repository entry for the given key.
     * @param key the key
     * @throws Exception if an error occurs
     */
    @Override
    public void remove(String key) throws Exception {
        entries.remove(key);
    }

    /**
     * Check whether this repository contains a mapping for the given key.
     * @param key the key to check for
     * @return true if this repository contains a mapping for the given key
     */
    @Override
    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    /**
     * Get the object stored under the given key.
     * @param key the key of the object to get
     * @return the object
     */
    @Override
    public Object get(String key) {
        return entries.get(key);
    }

    @Override
    public List values() {
        // Returns a copy, so callers may change the list without touching the store.
        return new ArrayList(entries.values());
    }

    @Override
    public Set keys() {
        return new HashSet(entries.keySet());
    }

    /**
     * Rename the key.  Nothing is changed if the old key is missing or the new key already exists.
     * @param oldName the key to rename
     * @param newName the new key name
     * @throws Exception if any error occurs
     */
    public synchronized void rename(String oldName, String newName) throws Exception {
        // Only rename is synchronized; put and remove can still interleave with the
        // check-then-move below.
        if (!entries.containsKey(oldName)) {
            Logger.error("Old key " + oldName + " does not exist.");
            return;
        }
        if (entries.containsKey(newName)) {
            Logger.error("New key " + newName + " exists already.");
            return;
        }

        // Removing first and then putting goes through the overridable methods, so FileRepository
        // writes the file twice, and a failed put leaves the entry removed.
        Object value = entries.get(oldName);
        this.remove(oldName);
        this.put(newName, value);
    }
}
