package t3.team;

import java.time.Instant;

import t3.model.ResourceMetadata;

/**
 * A resource to be shared: what it is, who owns it, and the folder it goes to. A shared one goes
 * there itself and leaves this machine; otherwise a copy goes and the original stays.
 */
public class ResourceItem {
    /**
     * The folder whose resources list holds this item.
     */
    private ShareTarget shareTarget;
    /**
     * Set true by ResourceMapping for DO_NOT_COPY, meaning the resource itself goes to the folder.
     */
    private boolean shared;
    private String name;
    private String owner;
    private Instant created;
    private long size;
    private ResourceMetadata metadata;

    public ShareTarget getShareTarget() {
        return shareTarget;
    }

    public void setShareTarget(ShareTarget shareTarget) {
        this.shareTarget = shareTarget;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The kind of resource, as the user reads it.
     */
    public String getDescription() {
        // Null when there is no metadata.
        return metadata == null ? null : metadata.getKind().getDisplayName();
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    /**
     * The length of its content.
     */
    public long getSize() {
        // In characters, since ResourceMapping sets it from String.length, not bytes.
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The resource itself, as saved on this machine.
     */
    public ResourceMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ResourceMetadata metadata) {
        this.metadata = metadata;
    }
}
