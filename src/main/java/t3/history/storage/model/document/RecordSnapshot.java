package t3.history.storage.model.document;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.history.cache.CacheKey;
import t3.history.index.HistoryIndex;

/**
 * A snapshot of one record at a history entry. Its parts hold the record's source and target
 * documents under "source" and "target" (null where the record was missing).
 */
public class RecordSnapshot {
    public static final String SOURCE = "source";
    public static final String TARGET = "target";
    private static final JsonWriterSettings TYPED = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    private final CacheKey key;
    private final HistoryIndex index;
    private final long timestamp;
    private final Document parts;

    public RecordSnapshot(CacheKey key, HistoryIndex index, long timestamp, Document parts) {
        this.key = key;
        this.index = index;
        this.timestamp = timestamp;
        this.parts = parts;
    }

    public CacheKey getKey() {
        return key;
    }

    public HistoryIndex getIndex() {
        return index;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Document getParts() {
        return parts;
    }

    /**
     * Extended JSON, so the values keep their BSON types.
     */
    public static String serializeParts(Document parts) {
        // parseParts reverses this: a long 1 is written as {"$numberLong": "1"} and comes back as
        // a long, not an int.
        return parts.toJson(TYPED);
    }

    public static Document parseParts(String serialized) {
        return Document.parse(serialized);
    }
}
