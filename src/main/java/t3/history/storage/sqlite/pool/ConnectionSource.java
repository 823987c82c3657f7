/*
 * A single method that supplies JDBC connections; PooledDataSource implements it.
 */
package t3.history.storage.sqlite.pool;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionSource {
  Connection getConnection() throws SQLException;
}
