/*
 * Carries one row of a snapshot table as DocumentStore writes and reads it: the three byte arrays
 * are stored as BLOBs. The index stays a plain integer so the store can select rows with idx <= ?
 * and order by it.
 */
package t3.history.storage.model.document;

import t3.history.index.HistoryIndex;

/**
 * A {@link RecordSnapshot} as stored: key and parts encrypted, index and time plain.
 */
public class EncryptedDocument {
    private final byte[] encryptedType;
    private final byte[] encryptedExternalId;
    private final HistoryIndex index;
    private final long timestamp;
    /**
     * Written to and read from the parts column unchanged by DocumentStore.
     */
    private final byte[] encryptedParts;

    public EncryptedDocument(byte[] encryptedType, byte[] encryptedExternalId, HistoryIndex index, long timestamp, byte[] encryptedParts) {
        this.encryptedType = encryptedType;
        this.encryptedExternalId = encryptedExternalId;
        this.index = index;
        this.timestamp = timestamp;
        this.encryptedParts = encryptedParts;
    }

    public byte[] getEncryptedType() {
        return encryptedType;
    }

    public byte[] getEncryptedExternalId() {
        return encryptedExternalId;
    }

    public HistoryIndex getIndex() {
        return index;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getEncryptedParts() {
        return encryptedParts;
    }
}
