package t3.model;

import org.bson.types.ObjectId;

/**
 * A link to a shared folder: the folder's id on the sharing service and its name.
 */
public class ResourceLink {
    private final ObjectId objectId;
    private final String name;

    public ResourceLink(ObjectId objectId, String name) {
        this.objectId = objectId;
        this.name = name;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    /**
     * Links to the same shared folder are equal.
     */
    @Override
    public boolean equals(Object other) {
        // The name is ignored, so a renamed folder still matches its old link.
        return other instanceof ResourceLink && objectId.equals(((ResourceLink) other).objectId);
    }

    @Override
    public int hashCode() {
        // Hashes the id only, in line with equals, so a link works as a map key.
        return objectId.hashCode();
    }
}
