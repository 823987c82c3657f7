package t3.eldanex.gui.bookmarks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A size-bounded, insertion-ordered set that tracks recently used values. When the set is full, adding a new value
 * will evict the oldest one. Re-adding an existing value moves it to the end so it is treated as most recently used.
 */
public class BoundedRecentSet {

    private final int capacity;

    private final LinkedHashSet items;

    /**
     * Creates a new bounded set with the given capacity, seeded with the initial values.
     */
    public BoundedRecentSet(int capacity, Collection initial) {
        this.capacity = capacity;
        // The initial values are copied in their iteration order with duplicates dropped; the
        // count is not trimmed to the capacity here, so the set can start larger than the
        // capacity.
        this.items = new LinkedHashSet(initial);
    }

    public List toList() {
        // Return a snapshot so the caller cannot mutate the set
        return new ArrayList(items);
    }

    /**
     * Returns the live set, so changes made by the caller alter this set's order and contents
     * directly.
     */
    public LinkedHashSet getItems() {
        return items;
    }

    /**
     * Adds the value, evicting the oldest value when the set is full. Existing values are moved to the end.
     */
    public void add(Object value) {
        // Below capacity a new value is simply appended; a duplicate is moved to the end instead,
        // so the size never grows past capacity through this branch.
        if (items.size() < capacity) {
            if (!items.add(value)) {
                // Already present, move it to the end so it is treated as most recently used
                touch(value);
            }
            return;
        }

        // At capacity, evict the oldest value unless this value is already present
        if (!touch(value)) {
            Iterator iterator = items.iterator();
            iterator.next();
            iterator.remove();
            items.add(value);
        }
    }

    /**
     * Moves an existing value to the end of the set. Returns false when the value is not present.
     */
    private boolean touch(Object value) {
        if (!items.contains(value)) {
            return false;
        }
        // Removing and re-adding is what moves the value to the end, because re-adding an existing
        // element to a LinkedHashSet keeps its old position.
        items.remove(value);
        items.add(value);
        return true;
    }

}
