/*
 * Checks how ServerVersion reads versions. Strict parsing takes only a bare version with an
 * optional leading v, loose parsing finds a version inside surrounding text, and missing minor or
 * patch parts become 0. Separate readers handle mongosh and legacy shell output, and isAtLeast
 * counts an equal version.
 */
package t3.utils.connman.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerVersionTest {

    @Test
    void versionsAreReadFromWhatTheToolsAndShellsPrint() {
        assertEquals(ServerVersion.of(100, 9, 4), ServerVersion.parseStrict("100.9.4"));
        // The leading v is accepted and the missing patch becomes 0: "v4.4" gives 4.4.0.
        assertEquals(ServerVersion.of(4, 4, 0), ServerVersion.parseStrict("v4.4"));
        // Strict parsing rejects text before the number, which parseLoose on the next line
        // accepts.
        assertNull(ServerVersion.parseStrict("mongodump version: 100.9.4"));
        assertEquals(ServerVersion.of(100, 9, 4), ServerVersion.parseLoose("mongodump version: 100.9.4"));
        assertEquals(ServerVersion.of(100, 9, 0), ServerVersion.parseLoose("version 100.9"));
        // Text with no digits gives null rather than a default version.
        assertNull(ServerVersion.parseLoose("Auto-detect"));
        assertEquals(ServerVersion.of(2, 4, 2), ServerVersion.parseMongoshVersion("2.4.2"));
        assertEquals(ServerVersion.of(4, 4, 6), ServerVersion.parseLegacyVersion("MongoDB shell version v4.4.6"));
        assertEquals(ServerVersion.of(5, 0, 0), ServerVersion.parseLegacyVersion("version 5.0"));
        // A hexadecimal hash after "git version:" yields no version.
        assertNull(ServerVersion.parseLegacyVersion("git version: 1a2b3c"));
        // isAtLeast is inclusive: a version is at least itself.
        assertTrue(ServerVersion.of(3, 0, 0).isAtLeast(ServerVersion.of(3, 0, 0)));
    }
}
