package t3.history.mapping.document;

import org.bson.Document;

import t3.comparison.model.result.DocumentPair;
import t3.history.storage.model.document.RecordSnapshot;

/**
 * Reads the documents of a stored snapshot.
 */
public final class DocumentMapper {
    private DocumentMapper() {
    }

    /**
     * The snapshot's source and target documents.
     */
    public static DocumentPair toSnapshot(RecordSnapshot snapshot) {
        Document parts = snapshot.getParts();
        // A side that is missing gives null. A value that is not a Document raises
        // ClassCastException.
        return new DocumentPair(parts.get(RecordSnapshot.SOURCE, Document.class), parts.get(RecordSnapshot.TARGET, Document.class));
    }

    /**
     * The snapshot's source document with its fields in the order of the given target's; fields
     * the target lacks follow in their own order. Null when the snapshot has no source.
     */
    public static Document toSource(RecordSnapshot snapshot, Document target) {
        Document source = toSnapshot(snapshot).source;
        if (source == null) {
            return null;
        }
        Document mapped = new Document();
        // Target must not be null. For example, target {b, a} and source {a, c, b} give {b, a, c}.
        for (String key : target.keySet()) {
            if (source.containsKey(key)) {
                mapped.put(key, source.get(key));
            }
        }
        // putIfAbsent leaves the fields already placed where they are and appends only the rest.
        source.forEach(mapped::putIfAbsent);
        return mapped;
    }
}
