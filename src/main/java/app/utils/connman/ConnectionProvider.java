package app.utils.connman;

import java.util.UUID;

/**
 * Looks up the saved connections of one kind by id.
 */
public interface ConnectionProvider {

    /**
     * @return the connection with the id, or null
     */
    ConnectionNode getConnection(UUID id);
}
