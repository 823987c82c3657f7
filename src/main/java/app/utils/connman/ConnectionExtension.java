package app.utils.connman;

/**
 * A part that adds to the connections of the manager; the manager lists its extensions.
 */
public class ConnectionExtension {
}
