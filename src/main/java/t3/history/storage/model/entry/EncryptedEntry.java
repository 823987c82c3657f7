/*
 * Holds one revision row as CollectionStore writes and maps it: what and text as the bytes in
 * their BLOB columns, and index and timestamp as plain integers. Queries can therefore select by
 * idx, while what is matched only by equal bytes.
 */
package t3.history.storage.model.entry;

import t3.history.index.HistoryIndex;

/**
 * An {@link ArchiveRecord} as stored: what and text encrypted, index and time plain.
 */
public class EncryptedEntry {
    private final HistoryIndex index;
    private final byte[] encryptedWhat;
    private final long timestamp;
    private final byte[] encryptedText;

    public EncryptedEntry(HistoryIndex index, byte[] encryptedWhat, long timestamp, byte[] encryptedText) {
        this.index = index;
        this.encryptedWhat = encryptedWhat;
        this.timestamp = timestamp;
        this.encryptedText = encryptedText;
    }

    public HistoryIndex getIndex() {
        return index;
    }

    public byte[] getEncryptedWhat() {
        return encryptedWhat;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getEncryptedText() {
        return encryptedText;
    }
}
