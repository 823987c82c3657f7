package app.utils.connman;

/**
 * What the connection manager dialog is opened for.
 */
public enum DialogMode {
    /** Manage the connections and connect to one. */
    CONNECT,
    /** Only pick a connection. */
    SELECT
}
