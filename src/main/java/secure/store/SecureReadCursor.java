/*
 * Same shape as the history cursor, but over a DocumentCursor. Paging, the end check and close
 * pass through, and the SecureStore decodes each fetched document before it is returned.
 */
package secure.store;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import t3.history.storage.DocumentCursor;
import t3.history.storage.ReadCursor;
import t3.history.storage.model.document.EncryptedDocument;

/**
 * Reads stored snapshots and gives them decrypted, as {@link t3.history.storage.model.document.RecordSnapshot}s.
 */
class SecureReadCursor implements ReadCursor {
    private final SecureStore store;
    private final DocumentCursor cursor;

    SecureReadCursor(SecureStore store, DocumentCursor cursor) {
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
    public List fetchBatch(int limit) throws SQLException, CryptoException {
        List<Object> documents = new ArrayList<>();
        // The result keeps the wrapped batch's order and size. An element that is not an
        // EncryptedDocument throws ClassCastException, and a failed decode aborts the batch with
        // CryptoException.
        for (Object document : cursor.fetchBatch(limit)) {
            documents.add(store.decodeDocument((EncryptedDocument) document));
        }
        return documents;
    }
}
