package app.utils.connman;

/**
 * How the servers of a connection are given.
 */
public enum ConnectionType {
    /** Host and port of each server. */
    STANDARD,
    /** A DNS seed list name (mongodb+srv). */
    SRV
}
