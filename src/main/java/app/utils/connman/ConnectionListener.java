package app.utils.connman;

/**
 * Told on the UI thread when a connect or refresh has finished.
 */
public interface ConnectionListener {

    /**
     * @param old    the connection that was refreshed, or null for a new connect
     * @param result the open connection, or null when it failed or was cancelled
     */
    void connectionRefreshed(ActiveConnection old, ActiveConnection result);
}
