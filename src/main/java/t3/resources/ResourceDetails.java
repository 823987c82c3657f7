package t3.resources;

import java.time.Instant;

/**
 * The stored facts of a saved query or folder: its id and its parent's as text, its kind and when
 * it was created.
 */
public class ResourceDetails {
    private final String id;
    /**
     * Only the parent can change; id, kind and creation time are fixed.
     */
    private String parentId;
    private final QueryKind kind;
    private final Instant created;

    public ResourceDetails(String id, String parentId, QueryKind kind, Instant created) {
        this.id = id;
        this.parentId = parentId;
        this.kind = kind;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the parent folder's id, or null at the top of a tree
     */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public QueryKind getKind() {
        return kind;
    }

    public Instant getCreated() {
        return created;
    }

    public boolean isFolder() {
        // True only for FOLDER; every query kind counts as a non-folder.
        return kind == QueryKind.FOLDER;
    }
}
