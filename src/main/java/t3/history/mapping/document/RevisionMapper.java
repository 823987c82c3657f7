package t3.history.mapping.document;

import java.nio.charset.StandardCharsets;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.history.index.HistoryIndex;
import t3.history.storage.model.entry.ArchiveRecord;

/**
 * Converts between documents and stored revisions, whose text is the document as extended JSON
 * in UTF-8, so the values keep their BSON types.
 */
public final class RevisionMapper {
    private static final JsonWriterSettings TYPED = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    private RevisionMapper() {
    }

    public static Document toDocument(ArchiveRecord revision) {
        // Parsing extended JSON gives back the typed values, e.g. {"$numberLong": "1"} becomes a
        // long.
        return Document.parse(new String(revision.getText(), StandardCharsets.UTF_8));
    }

    /**
     * The revision of a document, named by its record id.
     */
    public static ArchiveRecord toRevision(Object recordId, Document document, HistoryIndex index, long timestamp) {
        // What is the id's text, so ids 1 (int) and 1L (long) name the same record here.
        return new ArchiveRecord(index, recordId.toString(), timestamp, document.toJson(TYPED).getBytes(StandardCharsets.UTF_8));
    }
}
