/*
 * Key-value store; FileRepository rewrites its JSON file on every put and on each removal of an
 * existing key.
 */
package t3.eldanex.gui.store;

import java.util.List;
import java.util.Set;

/**
 * A key-value store.
 */
public interface Repository {
    void put(String key, Object value) throws Exception;
    void remove(String key) throws Exception;
    boolean containsKey(String key);
    Object get(String key);
    List values();
    Set keys();
}
