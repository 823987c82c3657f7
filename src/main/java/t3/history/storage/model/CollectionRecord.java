package t3.history.storage.model;

/**
 * A registered collection: its own id, and the ids that name its document tables and its entry
 * table.
 */
public class CollectionRecord {
    private final String id;
    /**
     * This id follows the "r" and "s" prefixes of the revision and snapshot tables. The name id is
     * used as the entry table's name as is.
     */
    private final String documentId;
    private final String nameId;

    public CollectionRecord(String id, String documentId, String nameId) {
        this.id = id;
        this.documentId = documentId;
        this.nameId = nameId;
    }

    public String getId() {
        return id;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getNameId() {
        return nameId;
    }
}
