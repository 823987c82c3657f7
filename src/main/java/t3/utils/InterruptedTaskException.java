package t3.utils;

/**
 * A background task stopped because its thread was interrupted.
 */
public class InterruptedTaskException extends RuntimeException {
    /**
     * Unchecked, so it can leave tasks whose methods declare no exceptions.
     */
    public InterruptedTaskException() {
        super("The task was interrupted");
    }
}
