package app.installer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.pmw.tinylog.Logger;

import t3.utils.Platform;

/**
 * Utility helpers for installer-related filesystem operations.
 */
public final class InstallerFiles {

    private InstallerFiles() {
        // utility class
    }

    /**
     * Set the executable flag on a file when the current platform supports it.
     */
    public static void setExecutableFlag(Path file) {
        // Never throws; a null or missing file is ignored and failures are only logged as
        // warnings.
        try {
            if (file == null) {
                return;
            }
            if (!Files.exists(file)) {
                return;
            }
            File target = file.toFile();
            // Windows: simple flag
            if (Platform.isWindows()) {
                target.setExecutable(true);
                return;
            }
            // macOS/Linux: use POSIX permissions
            try {
                // rwxr-xr-x is 0755: owner may write, everyone may read and execute.
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
            } catch (Exception posixEx) {
                try {
                    // If posix permission setting fails, fallback to setExecutable
                    if (!target.setExecutable(true, false)) {
                        target.setExecutable(true);
                    }
                } catch (SecurityException se) {
                    Logger.warn("[MCPInstallerSupport] Could not set executable flag for " + file
                            + ": " + se.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.warn("[MCPInstallerSupport] Could not set executable flag for " + file + ": " + e.getMessage());
        }
    }

    /**
     * Recursively delete a directory tree.
     */
    public static void deleteRecursively(Path dir) throws IOException {
        // A null or missing directory is a no-op, so callers need not check first.
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        Files.walkFileTree(dir, new DeleteFileVisitor());
    }
}
