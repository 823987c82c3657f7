package t3.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import t3.utils.shell.ConnectionTypes;
import t3.utils.shell.ShellVersion;

/**
 * Locations of the program's data under the user's home folder. The home is read on every call,
 * so a changed user.home takes effect at once.
 */
public final class AppDirectories {
    /**
     * This is used when user.home is unset. The base folder then lands under the working
     * directory.
     */
    public static final String DEFAULT_HOME = ".";
    private static final String BASE_DIRECTORY_NAME = ".3T";

    private AppDirectories() {
    }

    /**
     * The base folder, created when missing.
     */
    public static Path getBaseDirectory() {
        Path base = Paths.get(System.getProperty("user.home", DEFAULT_HOME), BASE_DIRECTORY_NAME);
        try {
            // Returns the path as well as creating it. An existing folder is not an error, but a
            // plain file at that path is.
            return Files.createDirectories(base);
        } catch (IOException e) {
            // The exception is unchecked, so every getter here can be called without handling
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Where the bundled shell (mongosh) is unpacked.
     */
    public static Path getBundledMongoshPath() {
        return Paths.get(ConnectionTypes.bundledShell(ShellVersion.VSH).getPath());
    }

    public static Path resolve(String name) {
        // This creates the base folder but not the named file or folder.
        return getBaseDirectory().resolve(name);
    }

    public static Path getFile(String name) {
        return resolve(name);
    }

    /**
     * The folder of the settings and helper programs that every edition shares: the base folder.
     */
    public static Path getCommonSettingsPath() {
        return getBaseDirectory();
    }

    /**
     * The program that starts the MCP server installed under the common settings folder.
     */
    public static Path getRuntimePath(Path commonSettingsPath) {
        // Only builds the path and does not check that the script exists. For example, a base of
        // ~/.3T gives ~/.3T/mcpserver/start_mcp_server.sh.
        return commonSettingsPath.resolve("mcpserver").resolve("start_mcp_server.sh");
    }
}
