package t3.model;

import java.time.Instant;
import java.util.UUID;

import t3.resources.QueryKind;
import t3.resources.QueryMetadata;

/**
 * A saved query or folder as the bookmark tree handles it.
 */
public interface ResourceMetadata {
    UUID getId();

    QueryKind getItemType();

    Instant getDate();

    /**
     * What is known of it as a saved resource, with itself as the content.
     */
    QueryMetadata getQueryMetadata();
}
