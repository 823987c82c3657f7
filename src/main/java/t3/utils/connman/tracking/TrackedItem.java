/*
 * Wraps one QueryMetadata, and getConfig returns the config that the metadata carries, typed only
 * as Object.
 */
package t3.utils.connman.tracking;

import t3.resources.QueryMetadata;

/**
 * A resource that a tracker holds.
 */
public final class TrackedItem {
    private final QueryMetadata metadata;

    public TrackedItem(QueryMetadata metadata) {
        this.metadata = metadata;
    }

    public QueryMetadata getMetadata() {
        return metadata;
    }

    public Object getConfig() {
        return metadata.getConfig();
    }
}
