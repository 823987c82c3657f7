/*
 * Checks how ToolFactory chooses a tool. A saved user choice wins; a bundled choice or an unknown
 * location falls back to the PATH when nothing is bundled; and config strings, shaped
 * name:location:version|path, round-trip through parseKey. The second test checks the error that
 * resolveExecutable raises for a missing tool, a blank path and a path that does not exist.
 */
package t3.utils.executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.settings.Settings;
import t3.utils.settings.ShellSettings;

class ToolFactoryTest {

    @Test
    void aToolIsTakenFromTheSettingsElseBundledElseFromThePath(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        // This build bundles no tools, so a bundled choice falls back to the PATH.
        assertFalse(ToolFactory.isBundledAvailable("mongoexport"));
        assertEquals(ToolLocation.ON_PATH, ToolFactory.resolveTool("mongoexport").getLocation());
        // A bundled key whose path after "|" is empty still resolves to ON_PATH here.
        assertEquals(ToolLocation.ON_PATH, ToolFactory.parseKey("mongoexport:bundled:version 100.9|", true).getLocation());
        // An unknown location word, "elsewhere", also ends up ON_PATH.
        assertEquals(ToolLocation.ON_PATH, ToolFactory.parseKey("mongoexport:elsewhere:AUTO|/opt/x", true).getLocation());
        // A bare name with no location part cannot be parsed and gives null.
        assertNull(ToolFactory.parseKey("mongoexport", true));

        // The file name itself contains "|", the separator in config strings, and the equality two
        // lines down shows that the path still survives the round trip whole.
        Path executable = Files.createFile(home.resolve("mongo|export"));
        Tool given = ToolFactory.userSpecified("mongoexport", executable.toString());
        assertEquals("mongoexport:user_specified:AUTO|" + executable, given.toConfigString());
        assertEquals(given, ToolFactory.parseKey(given.toConfigString(), true));
        // Once the choice is saved in the settings, resolveTool returns it instead of the PATH
        // fallback seen above.
        new ShellSettings(Settings.getInstance()).saveType(given, true);
        assertEquals(given, ToolFactory.resolveTool("mongoexport"));
        assertEquals(executable.toString(), ToolFactory.resolveTool("mongoexport").resolveExecutable());
    }

    @Test
    void anExecutableIsFoundOnThePathOrAtAnExistingGivenPath() throws Exception {
        // sh is assumed to be on the PATH of the machine running the test.
        assertTrue(ToolFactory.onPath("sh").resolveExecutable().endsWith("/sh"));
        assertEquals("The executable cannot be found.",
                assertThrows(ToolException.class, () -> ToolFactory.onPath("no-such-tool").resolveExecutable()).getMessage());
        // A blank path counts as no path at all and gets a different message from a path that does
        // not exist.
        assertEquals("No valid tool executable has been defined.",
                assertThrows(ToolException.class, () -> ToolFactory.userSpecified("mongodump", " ").resolveExecutable()).getMessage());
        ToolException missing = assertThrows(ToolException.class,
                () -> ToolFactory.userSpecified("mongodump", "/no/such/mongodump").resolveExecutable());
        // The exception for a missing file carries the path given, so a caller can show it.
        assertEquals("/no/such/mongodump", missing.getExecutablePath());
    }
}
