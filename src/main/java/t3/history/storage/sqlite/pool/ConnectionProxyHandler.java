/*
 * Forwards every call on a pooled connection proxy to the real connection, except close, which
 * returns the connection to its pool.
 */
package t3.history.storage.sqlite.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;

import org.pmw.tinylog.Logger;

class ConnectionProxyHandler implements InvocationHandler {
  final Connection connection;
  final ConnectionPool pool;

  ConnectionProxyHandler(ConnectionPool pool, Connection connection) {
    this.pool = pool;
    this.connection = connection;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
    try {
      // closing the proxy hands the connection back to the pool instead of closing it
      if ("close".equals(method.getName())) {
        try {
          pool.returnConnection(connection);
        } catch (InterruptedException e) {
          // If the thread is interrupted while returning the connection, the put is tried again
          // and the interrupt flag is then set again.
          pool.returnConnection(connection);
          Thread.currentThread().interrupt();
        }
        // The proxied close is void, so this return value is ignored.
        return 0;
      }
      return method.invoke(connection, args);
    } catch (UndeclaredThrowableException e) {
      Logger.error(e);
      throw new RuntimeException(e.getUndeclaredThrowable().getMessage());
    } catch (InvocationTargetException e) {
      Logger.error(e);
      // Unwraps the reflection wrapper so that callers see the connection's own exception as both
      // the message and the cause.
      throw new RuntimeException(e.getTargetException().getMessage(), e.getTargetException());
    }
  }
}
