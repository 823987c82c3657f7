package t3.eldanex.gui.query;

/**
 * A name given to a saved query that is longer than allowed.
 */
public class NameTooLongException extends Exception {
    /**
     * Checked, so callers must catch or declare it. The message is all it carries.
     */
    public NameTooLongException(String message) {
        super(message);
    }
}
