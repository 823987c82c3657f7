package app.utils.connman;

/**
 * Run when the user cancels a connect in progress.
 */
@FunctionalInterface
public interface CancelCallback {

    /**
     * Takes no arguments, so the implementation must already hold whatever it needs to stop.
     */
    void cancelled();
}
