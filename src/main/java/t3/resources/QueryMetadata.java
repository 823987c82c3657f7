package t3.resources;

import java.util.UUID;

import org.bson.types.ObjectId;

import t3.common.account.AccountDetails;
import t3.model.ResourceMetadata;
import t3.resources.shared.SharedConnectionEntry;

/**
 * What is known of a saved resource without opening it: id, parent, name, folder path, server and
 * quick-connect slot, with its content (such as a connection's config) once loaded.
 */
public class QueryMetadata implements SharedConnectionEntry {
    private final UUID id;
    private UUID parentId;
    private String name;
    private final String path;
    private final String serverKey;
    private final String quickSlot;
    private Object config;
    private ResourceDetails details;

    public QueryMetadata(UUID id, UUID parentId, String name, String path, String serverKey, String quickSlot, Object config) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.path = path;
        this.serverKey = serverKey;
        this.quickSlot = quickSlot;
        this.config = config;
    }

    /**
     * The metadata of a saved query or folder, whose content is the entry itself.
     */
    public QueryMetadata(ResourceDetails details, String name, Object config) {
        this(UUID.fromString(details.getId()), details.getParentId() == null ? null : UUID.fromString(details.getParentId()),
                name, "", null, null, config);
        this.details = details;
    }

    /**
     * The stored facts of a saved query or folder; null for a saved connection.
     */
    public ResourceDetails getDetails() {
        return details;
    }

    /**
     * Takes the name, parent, facts and content of the resource's new state, in place.
     */
    public void updateFrom(ResourceMetadata resource) {
        QueryMetadata updated = resource.getQueryMetadata();
        this.parentId = updated.parentId;
        this.name = updated.name;
        this.config = updated.config;
        this.details = updated.details;
    }

    /**
     * The id of the resource's copy on the sharing service. Saved resources are kept on this
     * machine only, so they have none.
     */
    public ObjectId getObjectId() {
        return null;
    }

    /**
     * The shared folder that the sharing service keeps the resource in; none for a resource kept
     * on this machine.
     */
    public String getSourceId() {
        return null;
    }

    /**
     * The id of the shared folder the resource lies in; none for a resource kept on this machine.
     */
    public String getParentFolderId() {
        return null;
    }

    /**
     * The account that shared the resource; none for a resource kept on this machine.
     */
    public AccountDetails getOwner() {
        return null;
    }

    /**
     * Whether the resource may be changed here; a resource kept on this machine always may.
     */
    public boolean isWritable() {
        return true;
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
