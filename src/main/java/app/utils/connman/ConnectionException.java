package app.utils.connman;

/**
 * A connection to a server could not be made or used.
 */
public class ConnectionException extends Exception {

    /**
     * Checked, so callers have to handle or declare it.
     */
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
