/*
 * Carries the outcome of obtaining a connection: each constructor fills only one of the two
 * fields, so callers check hasError before deciding whether to read the connection or the error.
 */
package t3.eldanex.gui.profiler;

import app.utils.connman.ConnectionEnvironment;

public class ConnectionResult {
   private ConnectionEnvironment connection;
   private Throwable error;

   public ConnectionResult(ConnectionEnvironment connection) {
      this.connection = connection;
   }

   public ConnectionResult(Throwable error) {
      this.error = error;
   }

   public boolean hasError() {
      return this.error != null;
   }

   public ConnectionEnvironment getConnection() {
      return this.connection;
   }

   public Throwable getError() {
      return this.error;
   }
}
