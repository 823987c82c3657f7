package t3.utils.connman.tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracked items of one tracker, shared with those that read them, and whether they have been
 * loaded from their store.
 */
public final class RefreshState {
    /**
     * Starts empty, never null, before the first load.
     */
    private volatile List<TrackedItem> items = List.of();
    private volatile boolean loaded;

    public RefreshState(boolean loaded) {
        this.loaded = loaded;
    }

    public List<TrackedItem> getItems() {
        return items;
    }

    void setItems(List<TrackedItem> items) {
        // An unmodifiable snapshot; a later set replaces it without changing lists already handed
        // out. Null items throw.
        this.items = List.copyOf(new ArrayList<>(items));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
