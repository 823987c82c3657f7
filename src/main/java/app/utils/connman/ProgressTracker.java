package app.utils.connman;

/**
 * Follows a connect in progress; called from the connecting thread.
 */
public interface ProgressTracker {

    void setStatus(String message);

    /**
     * The connect has ended, with the error's text when it failed.
     */
    void finished(boolean success, String error);

    /**
     * Whether the connect being tracked is read-only.
     */
    ReadOnlyFlags getReadOnly();
}
