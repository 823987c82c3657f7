package app.utils.connman;

import java.util.UUID;

/**
 * An entry of the connection list: a connection or a folder that connections sit under.
 */
public interface ConnectionNode {

    /**
     * Dialogs and the manager refer to entries by this id.
     */
    UUID getId();
}
