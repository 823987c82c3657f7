package t3.utils;

/**
 * A collation document that does not describe a valid collation.
 */
public class CollationParseException extends Exception {
    public CollationParseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as the cause, so it shows in logs and stack traces.
     */
    public CollationParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
