package t3.utils.connman.tracking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import app.utils.connman.ConnectionConfig;
import t3.resources.QueryMetadata;
import t3.resources.TreeItemSpec;

/**
 * The saved connections of one kind, in list order, under a root folder that the factory makes.
 * Every change is published to the refresh state as tracked items.
 */
public final class ConnectionTracker {
    /**
     * Reserved for the root folder. find answers it with the root before searching the list.
     */
    private static final UUID ROOT_ID = new UUID(0L, 0L);

    private final RefreshState state;
    private final ConnectionConfig root;
    private final List<ConnectionConfig> configs = new ArrayList<>();

    public ConnectionTracker(RefreshState state, TreeItemSpec spec, Supplier<ConnectionConfig> factory) {
        this.state = state;
        // The root comes from the factory but stays outside configs, so it is never published,
        // replaced or removed.
        root = factory.get();
        root.setId(ROOT_ID);
        root.setParentId(null);
        root.setName(spec.toString());
    }

    public static UUID getRootId() {
        return ROOT_ID;
    }

    public List<TrackedItem> getItems() {
        return state.getItems();
    }

    public boolean isLoaded() {
        return state.isLoaded();
    }

    /**
     * Replaces all connections with those loaded from the store.
     */
    public synchronized void load(List<ConnectionConfig> loaded) {
        // Replaces the list and does not merge with it.
        configs.clear();
        configs.addAll(loaded);
        state.setLoaded(true);
        publish();
    }

    public synchronized List<ConnectionConfig> getConfigs() {
        // A copy, so callers cannot change the list outside the lock.
        return new ArrayList<>(configs);
    }

    /**
     * @return the connection or folder with the id (the root too), or null
     */
    public synchronized ConnectionConfig find(UUID id) {
        if (ROOT_ID.equals(id)) {
            return root;
        }
        return configs.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Inserts at the index; a negative or too large index appends.
     */
    public synchronized void insert(int index, ConnectionConfig config) {
        if (index < 0 || index > configs.size()) {
            configs.add(config);
        } else {
            configs.add(index, config);
        }
        publish();
    }

    /**
     * Puts the config in place of the one with its id.
     *
     * @return false when there is none
     */
    public synchronized boolean replace(ConnectionConfig config) {
        // Matches by ConnectionConfig.equals.
        final int index = configs.indexOf(config);
        if (index < 0) {
            return false;
        }
        configs.set(index, config);
        publish();
        return true;
    }

    /**
     * @return the removed connections
     */
    public synchronized List<ConnectionConfig> remove(Collection<UUID> ids) {
        final List<ConnectionConfig> removed = new ArrayList<>();
        // removed.add always returns true, so it only records what the predicate drops.
        configs.removeIf(c -> ids.contains(c.getId()) && removed.add(c));
        publish();
        return removed;
    }

    /**
     * Runs under the caller's lock and publishes a new unmodifiable list each time.
     */
    private void publish() {
        state.setItems(configs.stream()
                .map(c -> new TrackedItem(new QueryMetadata(c.getId(), c.getParentId(), c.getName(), pathOf(c), c.getServerKey(), null, c)))
                .toList());
    }

    private String pathOf(ConnectionConfig config) {
        final List<String> names = new ArrayList<>();
        ConnectionConfig parent = find(config.getParentId());
        // Stops at the root, at a missing parent, at a repeated name, or after as many steps as
        // there are configs, so a parent cycle cannot loop forever.
        while (parent != null && parent != root && !names.contains(parent.getName()) && names.size() < configs.size()) {
            names.add(parent.getName());
            parent = find(parent.getParentId());
        }
        // Names are gathered from the nearest parent upward. Reversing gives "B/A" for a config in
        // folder A inside B. The config's own name is not included.
        Collections.reverse(names);
        return String.join("/", names);
    }
}
