/*
 * The same cursor contract without CryptoException, so fetchBatch fails only with SQLException.
 */
package t3.history.storage;

import java.sql.SQLException;
import java.util.List;

public interface SimpleCursor extends AutoCloseable {
    void close() throws SQLException;

    boolean hasNext() throws SQLException;

    List fetchBatch(int batch) throws SQLException;
}
