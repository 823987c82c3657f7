/*
 * Unchecked wrapper that DatabaseRegistry throws when acquiring, closing or deleting a database
 * fails.
 */
package t3.history.storage.sqlite.pool;

public class DatabaseAccessException extends RuntimeException {
    public DatabaseAccessException(Exception e) {
        super(e);
    }
}
