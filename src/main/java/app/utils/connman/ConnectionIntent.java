package app.utils.connman;

/**
 * Why a connection is made.
 */
public enum ConnectionIntent {
    /** To work with it in the connection tree. */
    CONNECT,
    /** Only to see that it can be made; it is closed at once. */
    TEST_CONNECTION
}
