package t3.resources.cache;

import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.resources.QueryMetadata;
import t3.utils.connman.tracking.TrackedItem;

/**
 * Makes sure that the content of a resource is at hand before it is used.
 */
public enum ResourceCache {
    INSTANCE;

    /**
     * Saved connections keep their content with them, so an entry is ready when its content is
     * there.
     *
     * @return the entry, or null when its content cannot be had
     */
    public <T> T ensureResourceContentIsCached(T entry) {
        // Anything that is not a TrackedItem must be QueryMetadata, or the cast throws. A null
        // entry gives null.
        final QueryMetadata metadata = entry instanceof TrackedItem ? ((TrackedItem) entry).getMetadata() : (QueryMetadata) entry;
        return metadata != null && metadata.getConfig() != null ? entry : null;
    }

    /**
     * @return the saved query or folder whose shared copy has the id (hex), or null
     */
    public QueryMetadata getResource(String objectId) {
        // Takes the first match in registry order and skips resources with no shared copy.
        return ResourceRegistry.allResources().stream()
                .filter(resource -> resource.getObjectId() != null && resource.getObjectId().toHexString().equals(objectId))
                .findFirst().orElse(null);
    }
}
