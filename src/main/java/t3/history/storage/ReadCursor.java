package t3.history.storage;

import java.sql.SQLException;
import java.util.List;

import secure.store.CryptoException;

/**
 * Document Cursor which provides support for iterating over database result set.
 */
public interface ReadCursor extends AutoCloseable {
    /**
     * Closes this cursor.
     */
    void close() throws SQLException;

    /**
     * Checks if more record is available.
     */
    boolean hasNext() throws SQLException;

    /**
     * Fetches requested limit amount of documents from DB.
     */
    List fetchBatch(int limit) throws SQLException, CryptoException;
}
