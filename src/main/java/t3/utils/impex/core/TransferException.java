package t3.utils.impex.core;

/**
 * A transfer step that failed on the source or the target.
 */
public class TransferException extends Exception {
    /**
     * The message names what failed, and the cause keeps the driver's error.
     */
    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
