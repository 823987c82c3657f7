package t3.history.storage.connection;

import java.sql.SQLException;

/**
 * Database work that gives a value, run by {@link DbConnection#call(Task)} in one transaction.
 */
@FunctionalInterface
public interface Task {
    /**
     * The result may be null; run always gives null.
     */
    Object call() throws SQLException;
}
