package app.utils.connman;

/**
 * Identifies a disposable resource.
 */
public interface ClosableResource extends AutoCloseable {

    /**
     * Determines whether this object has been closed/disposed.
     * @return True if closed/disposed
     */
    boolean isClosed();
}
