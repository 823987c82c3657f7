package t3.sqlnosql;

/**
 * Waits for a planned statement to have run on the SQL target.
 */
public interface StatementListener {
}
