package t3.history.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

import t3.comparison.model.result.DocumentPair;

/**
 * Source and target documents already at hand for some records, so a comparison needs no lookup
 * for them. Either document may be null: the record is missing on that side.
 */
public class DocumentCache {
    /**
     * Tasks may share one cache across threads. ConcurrentHashMap takes no null keys, so put with
     * a null key throws.
     */
    private final Map<CacheKey, DocumentPair> pairs = new ConcurrentHashMap<>();

    public void put(CacheKey key, Document source, Document target) {
        pairs.put(key, new DocumentPair(source, target));
    }

    public boolean contains(CacheKey key) {
        return pairs.containsKey(key);
    }

    /**
     * Check contains first: for an absent key, get returns null and this throws
     * NullPointerException.
     */
    public Document getSource(CacheKey key) {
        return pairs.get(key).source;
    }

    public Document getTarget(CacheKey key) {
        return pairs.get(key).target;
    }
}
