/*
 * Checks that McpBundleInstaller writes its bundle under the common settings folder of a temporary
 * home. It also checks that a later install keeps an install whose version.txt matches and
 * replaces an older one. Finally, it checks that ScriptRunner runs a script in the script's own
 * folder with a path argument and returns its exit code.
 */
package app.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.AppDirectories;

class McpBundleInstallerTest {

    @Test
    void theLicenceRefusesTheInstallAndTheInstallerPutsTheBundleInTheCommonSettingsFolder(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        // With a fresh home the feature reports disabled, and the install below still writes its
        // files.
        assertFalse(McpBundleInstaller.isAiHelperPlusEnabled());

        new McpBundleInstaller().install();
        Path common = AppDirectories.getCommonSettingsPath();
        Path server = common.resolve("mcpserver");
        assertEquals("1.0.0", Files.readString(server.resolve("version.txt")).trim());
        assertTrue(Files.isExecutable(server.resolve("bin/mongodb-mcp-server")));
        assertEquals(server.resolve("start_mcp_server.sh"), AppDirectories.getRuntimePath(common));
        assertTrue(Files.isExecutable(AppDirectories.getRuntimePath(common)));
        // No t3-install-resources folder may remain in the common folder after install.
        assertFalse(Files.exists(common.resolve("t3-install-resources")));
    }

    @Test
    void anUpToDateInstallIsKeptAndAnOlderOneReplaced(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Path server = AppDirectories.getCommonSettingsPath().resolve("mcpserver");
        Files.createDirectories(server);
        // Seeding the bundled version 1.0.0 plus a marker file tells a skipped install (marker
        // kept, no start script) from a replacement.
        Files.writeString(server.resolve("version.txt"), "1.0.0\n");
        Files.writeString(server.resolve("kept"), "");
        new McpBundleInstaller().install();
        assertTrue(Files.exists(server.resolve("kept")));
        assertFalse(Files.exists(server.resolve("start_mcp_server.sh")));

        // An older version, 0.9.0, makes the next install replace the folder: the marker goes and
        // the bundled files appear.
        Files.writeString(server.resolve("version.txt"), "0.9.0");
        new McpBundleInstaller().install();
        assertFalse(Files.exists(server.resolve("kept")));
        assertEquals("1.0.0", Files.readString(server.resolve("version.txt")).trim());
        assertTrue(Files.exists(server.resolve("start_mcp_server.sh")));
    }

    @Test
    void aScriptRunsInItsFolderWithThePathAndItsExitCodeComesBack(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("s.sh");
        // The script writes its working directory and first argument to out.txt, then exits with
        // 3.
        Files.writeString(script, "#!/bin/sh\npwd > out.txt\necho \"$1\" >> out.txt\nexit 3\n");
        assertEquals(3, ScriptRunner.runScript(script.toFile(), "/some/path"));
        // The working directory is expected in its toRealPath form, followed by the argument, each
        // on its own line.
        assertEquals(dir.toRealPath() + "\n/some/path\n", Files.readString(dir.resolve("out.txt")));
    }
}
