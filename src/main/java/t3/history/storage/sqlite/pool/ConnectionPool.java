/*
 * Lends out idle connections one at a time, each wrapped in a proxy whose close puts the
 * connection back on the queue. The pool is built with a single connection, so a second borrower
 * blocks in take until the first one closes its proxy.
 */
package t3.history.storage.sqlite.pool;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;

import org.pmw.tinylog.Logger;

public class ConnectionPool {
  private final LinkedBlockingQueue idleConnections = new LinkedBlockingQueue();

  ConnectionPool(Connection connection) {
    this.idleConnections.add(connection);
  }

  Connection getConnection() throws InterruptedException {
    final Connection connection = takeConnection();

    return (Connection) Proxy.newProxyInstance(
      Connection.class.getClassLoader(), new Class[] { Connection.class }, new ConnectionProxyHandler(this, connection));
  }

  void close() {
    try {
      // poll does not wait, so if the connection is on loan, nothing is closed.
      Connection connection = (Connection) idleConnections.poll();

      if (connection != null) {
        connection.close();
      }
    } catch (SQLException e) {
      Logger.error(e);
      throw new RuntimeException(e);
    }
  }

  private Connection takeConnection() throws InterruptedException {
    return (Connection) idleConnections.take();
  }

  final void returnConnection(Connection connection) throws InterruptedException {
    idleConnections.put(connection);
  }
}
