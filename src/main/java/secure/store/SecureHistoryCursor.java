/*
 * Wraps a SimpleCursor so that callers page through decoded records. Paging, the end check and
 * closing go straight to the wrapped cursor, and the SecureStore decodes each fetched entry.
 */
package secure.store;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import t3.history.storage.HistoryCursor;
import t3.history.storage.SimpleCursor;
import t3.history.storage.model.entry.EncryptedEntry;

/**
 * Reads stored revisions and gives them decrypted, as {@link t3.history.storage.model.entry.ArchiveRecord}s.
 */
class SecureHistoryCursor implements HistoryCursor {
    private final SecureStore store;
    private final SimpleCursor cursor;

    SecureHistoryCursor(SecureStore store, SimpleCursor cursor) {
        this.store = store;
        this.cursor = cursor;
    }

    @Override
    public void close() throws SQLException {
        cursor.close();
    }

    @Override
    public boolean hasNext() throws SQLException {
        return cursor.hasNext();
    }

    @Override
    public List fetchBatch(int batch) throws SQLException, CryptoException {
        List<Object> records = new ArrayList<>();
        // Each element is cast to EncryptedEntry, so anything else in a batch throws
        // ClassCastException. A CryptoException from decoding drops the whole batch.
        for (Object entry : cursor.fetchBatch(batch)) {
            records.add(store.decodeEntry((EncryptedEntry) entry));
        }
        return records;
    }
}
