package t3.history.cache;

import java.util.Objects;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Identifies one record of a compared collection by its record id (the _id, or the values of the
 * match fields).
 */
public final class CacheKey {
    /**
     * Both the key written by getType and the key read by parse use this field name, so the two
     * must stay the same.
     */
    private static final String ID = "id";
    private static final JsonWriterSettings TYPED = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    private final Object recordId;

    private CacheKey(Object recordId) {
        this.recordId = recordId;
    }

    /**
     * The id keeps its Java type, so of(1) and of(1L) are different keys even though both show as
     * "1".
     */
    public static CacheKey of(Object recordId) {
        return new CacheKey(recordId);
    }

    /**
     * Reads a key back from the form {@link #getType()} gives.
     */
    public static CacheKey parse(String type) {
        return new CacheKey(Document.parse(type).get(ID));
    }

    public Object getRecordId() {
        return recordId;
    }

    /**
     * The record id with its BSON type, as extended JSON, e.g. {"id": {"$numberInt": "1"}}.
     */
    public String getType() {
        // The BSON type is kept, so parse(getType()) gives back an equal key; an int id 1 stays
        // distinct from a long 1.
        return new Document(ID, recordId).toJson(TYPED);
    }

    /**
     * The record id as text: the form the history store looks records up by.
     */
    public String getExternalId() {
        // The type is lost here: an int 1 and a long 1 both give "1".
        return recordId.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey && Objects.equals(recordId, ((CacheKey) o).recordId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(recordId);
    }

    @Override
    public String toString() {
        return getExternalId();
    }
}
