package t3.resources;

import java.util.UUID;

import org.bson.types.ObjectId;

import t3.common.account.AccountDetails;
import t3.model.ResourceMetadata;
import t3.resources.shared.SharedConnectionEntry;
import t3.sharing.ShareContext;
import t3.team.ShareTarget;
import t3.team.sharing.SharedResources;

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
        // UUID.fromString throws on text that is not a UUID, and a null parent stays null. Path is
        // empty, while server and quick slot are null.
        this(UUID.fromString(details.getId()), details.getParentId() == null ? null : UUID.fromString(details.getParentId()),
                name, "", null, null, config);
        // Set after this(), since the general constructor takes no facts.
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
        // Id, path, server and quick slot are kept; only the fields below follow the new state.
        QueryMetadata updated = resource.getQueryMetadata();
        this.parentId = updated.parentId;
        this.name = updated.name;
        this.config = updated.config;
        this.details = updated.details;
    }

    /**
     * The id of the resource's copy on the sharing service; a shared folder's own id for the root
     * it is shown under. None for a resource kept on this machine only.
     */
    public ObjectId getObjectId() {
        // Looked up again at each call, so the answer follows changes to what is shared.
        ShareContext shared = SharedResources.INSTANCE.getResource(id);
        ShareTarget folder = getFolder();
        // The resource's own shared id wins; otherwise a shared folder's root gives its folder's
        // id.
        return shared != null ? shared.getId() : folder == null ? null : folder.getId();
    }

    /**
     * The shared folder that the sharing service keeps the resource in, as an id in hex; none for a
     * resource kept on this machine.
     */
    public String getSourceId() {
        ShareTarget folder = getFolder();
        return folder == null ? null : folder.getId().toHexString();
    }

    /**
     * The id in hex of the shared folder the resource lies in; none for a resource kept on this
     * machine, or for the root of a shared folder.
     */
    public String getParentFolderId() {
        ShareContext shared = SharedResources.INSTANCE.getResource(id);
        // Also null for a shared folder's root, which is a folder, not a resource lying in one.
        return shared == null ? null : shared.getFolder().getId().toHexString();
    }

    /**
     * The account that shared the resource; none for a resource kept on this machine.
     */
    public AccountDetails getOwner() {
        ShareContext shared = SharedResources.INSTANCE.getResource(id);
        ShareTarget folder = getFolder();
        // The sender of the shared resource comes first; otherwise the owner of the folder it is
        // the root of.
        return shared != null ? shared.getSender() : folder == null ? null : folder.getOwner();
    }

    /**
     * Whether the resource may be changed here: one kept on this machine always may, a shared one
     * when its folder may be written to by the signed-in account.
     */
    public boolean isWritable() {
        ShareTarget folder = getFolder();
        // With no shared folder, the resource is on this machine and always writable.
        return folder == null || folder.isWritable();
    }

    /**
     * The shared folder it lies in, or that it is the root of; null for none.
     */
    private ShareTarget getFolder() {
        ShareContext shared = SharedResources.INSTANCE.getResource(id);
        // A shared resource gives its folder; otherwise the id is tried as the root of a shared
        // folder.
        return shared != null ? shared.getFolder() : SharedResources.INSTANCE.getFolder(id);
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
