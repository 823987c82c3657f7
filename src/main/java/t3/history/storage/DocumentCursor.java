/*
 * Cursor contract: check hasNext, pull rows in batches of a given size, then close; fetching may
 * also raise CryptoException.
 */
package t3.history.storage;

import java.sql.SQLException;
import java.util.List;

import secure.store.CryptoException;

public interface DocumentCursor extends AutoCloseable {
    void close() throws SQLException;

    boolean hasNext() throws SQLException;

    List fetchBatch(int batch) throws SQLException, CryptoException;
}
