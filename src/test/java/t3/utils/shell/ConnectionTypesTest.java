/*
 * Checks that a user-specified shell survives a round trip through its cache key, and that a
 * bundled shell key parsed with true comes back as ON_PATH. It also checks that chooseShell picks
 * the shell on PATH and that the bare key "mongo" parsed with false gives null.
 */
package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ConnectionTypesTest {

    @Test
    void aStoredShellChoiceIsReadBackAndABundledShellThatIsNotIncludedFallsBackToThePath() {
        ConnectionType given = ConnectionTypes.userSpecifiedShell("/opt/mongosh/bin/mongosh");
        // The key is made of "mongo", the kind, and a part that ends in "|" followed by the path.
        assertEquals("mongo:user_specified:AUTO|/opt/mongosh/bin/mongosh", given.getCacheKey());
        assertEquals(given, ConnectionTypes.parseShell(given.getCacheKey(), true));
        // The key names a bundled shell with an empty path, and it parses to the ON_PATH kind.
        assertEquals(MongoDriverKind.ON_PATH, ConnectionTypes.parseShell("mongo:bundled:2.4.2|", true).getKind());
        assertEquals(MongoDriverKind.ON_PATH, ConnectionTypes.chooseShell().getKind());
        assertNull(ConnectionTypes.parseShell("mongo", false));
    }
}
