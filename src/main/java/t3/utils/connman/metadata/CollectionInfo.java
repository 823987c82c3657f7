package t3.utils.connman.metadata;

import org.bson.BsonDocument;

/**
 * A collection as listCollections describes it: its name and the options it was created with.
 */
public class CollectionInfo {
    public final String name;
    /**
     * Never null when built by ConnectionMetadata, which puts an empty document in place of
     * missing options.
     */
    public final BsonDocument collectionOptions;

    public CollectionInfo(String name, BsonDocument collectionOptions) {
        this.name = name;
        this.collectionOptions = collectionOptions;
    }
}
