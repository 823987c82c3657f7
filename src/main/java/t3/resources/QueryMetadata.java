package t3.resources;

import java.util.UUID;

import t3.resources.shared.SharedConnectionEntry;

/**
 * What is known of a saved resource without opening it: id, parent, name, folder path, server and
 * quick-connect slot, with its content (such as a connection's config) once loaded.
 */
public class QueryMetadata implements SharedConnectionEntry {
    private final UUID id;
    private final UUID parentId;
    private final String name;
    private final String path;
    private final String serverKey;
    private final String quickSlot;
    private final Object config;

    public QueryMetadata(UUID id, UUID parentId, String name, String path, String serverKey, String quickSlot, Object config) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.path = path;
        this.serverKey = serverKey;
        this.quickSlot = quickSlot;
        this.config = config;
    }

    public UUID getId() {
        return id;
    }

    public UUID getParentId() {
        return parentId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The names of the folders it sits in, joined by "/"; empty at the top.
     */
    public String getPath() {
        return path;
    }

    /**
     * The "host:port" of its server, or null.
     */
    public String getServerKey() {
        return serverKey;
    }

    /**
     * The name of its quick-connect slot, or null.
     */
    public String getQuickSlot() {
        return quickSlot;
    }

    /**
     * The content, or null while it is not loaded.
     */
    public Object getConfig() {
        return config;
    }
}
