/*
 * Installs the MCP server into the common settings directory from an offline bundle packed on the
 * classpath. install() runs the steps in order: create mcpserver, stop early if its version.txt
 * matches the expected version, copy the installer scripts and bundle archive into a temporary
 * t3-install-resources directory, and run install_offline.sh with the settings path as its
 * argument. It then copies start_mcp_server.sh into mcpserver and runs validate_installation.sh.
 * The temporary directory is deleted in a finally block whatever the outcome, and failures from
 * the steps are logged rather than thrown to the caller.
 */
package app.installer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.Feature;

/**
 * Installs the embedded MCP bundle into the common settings directory.
 *
 * Layout:
 * - <commonSettings>/mcpserver/ (version.txt, start_mcp_server.sh)
 * - <commonSettings>/t3-install-resources/ (temporary installer resources, removed afterwards)
 */
public class McpBundleInstaller {

    /**
     * Together with PLATFORM_TAG, this names the archive that extractBundle copies, e.g.
     * offline-bundle-darwin-arm64-1.0.0.tar.gz.
     */
    static final String BUNDLE_VERSION = "1.0.0";
    static final String PLATFORM_TAG = "darwin-arm64";

    public static boolean isAiHelperPlusEnabled() {
        return Feature.AI_HELPER_PLUS.isEnabled();
    }

    /**
     * Runs the first-launch installation process using the embedded offline bundle.
     */
    public void install() {
        // Declared outside the try so the finally block can clean it up. It stays null if install
        // returns before the temp directory is created, and then cleanup does nothing.
        Path tempResourcesDir = null;
        // The installed version.txt is compared against this value, and a match skips every step
        // below.
        String mcpVersion = "1.0.0";

        try {
            // Common settings directory under which the MCP components are installed
            Path mcpDestPath = AppDirectories.getCommonSettingsPath();

            if (mcpDestPath == null) {
                Logger.error("Common settings path unavailable. Skipping installer.");
                return;
            }

            // Absolute path as string, passed to the scripts
            String mcpBundleDestPath = mcpDestPath.toAbsolutePath().toString();

            // Simply create the Destination Path
            Path destPath = mcpDestPath.resolve("mcpserver");
            // Created before the version check, and before installStartScript copies into it.
            Files.createDirectories(destPath);
            Logger.info("Installation destination (mcpBundleDestPath): " + destPath.toAbsolutePath());

            // Check if valid installation already exists (skip reinstall logic)
            if (isInstallUpToDate(destPath, mcpVersion)) {
                return;
            }

            tempResourcesDir = createTempResourcesDir(mcpDestPath);

            extractInstallerFiles(tempResourcesDir);

            // A true result means the offline installer was missing or failed, so the start script
            // and validation are skipped. The finally block still removes the temp directory.
            if (runOfflineInstall(tempResourcesDir, mcpBundleDestPath)) return;

            // create start_mcp_server.sh
            installStartScript(destPath);

            // Runs last, after the start script is in place.
            runValidation(tempResourcesDir, mcpBundleDestPath);

        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag, which the throwing wait cleared, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            Logger.error(interruptedException, "Installation interrupted: {}", interruptedException.getMessage());
        } catch (IOException ioException) {
            Logger.error(ioException, "Installation failed due to IO error: {}", ioException.getMessage());
        } catch (Throwable t) {
            // Catches anything else, including runtime errors from copying resources or launching
            // scripts, so failures from any step are logged here instead of reaching the caller.
            Logger.error(t, "Unexpected error during first-run install: {}", t.getMessage());
        } finally {
            cleanup(tempResourcesDir);
        }
    }

    /**
     * Returns the t3-install-resources directory under the given path, creating it and any missing
     * parents. An existing directory is reused as is.
     */
    static Path createTempResourcesDir(Path installationsPath) throws IOException {
        Path tempResourcesDir = installationsPath.resolve("t3-install-resources");
        Files.createDirectories(tempResourcesDir);
        Logger.info("Using temporary installer resources directory: " + tempResourcesDir.toAbsolutePath());
        return tempResourcesDir;
    }

    /**
     * Returns true only when version.txt exists and its trimmed content equals mcpVersion, so a
     * file holding "1.0.0\n" matches "1.0.0". A missing file, an unreadable file or a different
     * version all return false, and install proceeds over the existing files.
     */
    static boolean isInstallUpToDate(Path destPath,  String mcpVersion) {
        Path versionFile = destPath.resolve("version.txt");
        if (Files.exists(versionFile)) {
            String currentVersion;
            try {
                currentVersion = Files.readString(versionFile, StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                Logger.error("Failed to read existing version file: " + e.getMessage());
                return false;
            }

            Logger.info("Existing installation found (Version: " + currentVersion + "). Checking against bundle version (Version: " + mcpVersion + ").");
            if (mcpVersion.equals(currentVersion)) {
                Logger.info("Version is up to date. Skipping installation.");
                return true;
            }
            Logger.info("New version detected (Current: " + currentVersion + ", Bundle: " + mcpVersion + ").");
            Logger.info("Removing existing installation before update...");
        }
        return false;
    }


    /**
     * The scripts are copied before the bundle. If either copy fails, the IOException aborts
     * install before any script runs.
     */
    static void extractInstallerFiles(Path tempResourcesDir) throws IOException  {
        // Extract the installer scripts and the offline bundle to the temp directory
        extractInstallScripts(tempResourcesDir);
        extractBundle(tempResourcesDir);
    }

    /**
     * Returns true to tell install to stop, which happens when install_offline.sh is absent or
     * exits non-zero. ScriptRunner passes mcpBundleDestPath as the script's first argument and
     * throws an IOException if the script outlasts its five-minute wait.
     */
    static boolean runOfflineInstall(Path tempResourcesDir, String mcpBundleDestPath) throws IOException, InterruptedException {
        // Run the offline installation script with first argument as installation path
        File offlineInstaller = tempResourcesDir.resolve("install_offline.sh").toFile();
        if (!offlineInstaller.exists()) {
            Logger.error("Installation installOfflineScript not found: " + offlineInstaller.getAbsolutePath());
            return true;
        }

        Logger.info("Found first-run installOfflineScript: " + offlineInstaller.getAbsolutePath());
        int exitCode = ScriptRunner.runScript(offlineInstaller, mcpBundleDestPath);

        if (exitCode != 0) {
            Logger.error("Installation installOfflineScript exited with code " + exitCode);
            return true;
        }

        Logger.info("First-run installation installOfflineScript executed successfully.");
        return false;
    }

    /**
     * Logs and swallows any exception, so a cleanup failure cannot replace the outcome install has
     * already logged.
     */
    static void cleanup(Path tempResourcesDir) {
        // Cleanup extracted installer resources regardless of success or failure
        if (tempResourcesDir != null) {
            try {
                InstallerFiles.deleteRecursively(tempResourcesDir);
                Logger.info("Cleaned up temporary installer resources: " + tempResourcesDir.toAbsolutePath());
            } catch (Exception cleanupEx) {
                Logger.error("Failed to cleanup temporary directory " + tempResourcesDir + ": " + cleanupEx.getMessage());
            }
        }
    }

    /**
     * The outcome is only logged. Unlike runOfflineInstall, a missing script or a non-zero exit
     * here does not change what install does.
     */
    static void runValidation(Path tempResourcesDir, String mcpBundleDestPath) throws IOException, InterruptedException {
        File validationScript = tempResourcesDir.resolve("validate_installation.sh").toFile();
        if (validationScript.exists()) {
            int validationExitCode = ScriptRunner.runScript(validationScript, mcpBundleDestPath);
            if (validationExitCode != 0) {
                Logger.error("Validation installOfflineScript exited with code " + validationExitCode);
            } else {
                Logger.info("Validation installOfflineScript executed successfully.");
            }
        } else {
            Logger.error("Validation installOfflineScript not found: " +
                tempResourcesDir.resolve("validate_installation.sh").toAbsolutePath());
        }
    }

    /**
     * Overwrites any existing start_mcp_server.sh, then marks it executable in the way the current
     * platform supports.
     */
    static void installStartScript(Path destPath) throws IOException {
        ResourceExtractor.copyResource(destPath, "t3/mongomcp/start_mcp_server.sh", "start_mcp_server.sh");
        InstallerFiles.setExecutableFlag(destPath.resolve("start_mcp_server.sh"));
        Logger.info("Installed start_mcp_server.sh to " + destPath.resolve("start_mcp_server.sh").toAbsolutePath());
    }

    /**
     * Places the archive in a mongomcp subdirectory of the temp directory, creating that
     * subdirectory if it is missing.
     */
    static void extractBundle(Path tempResourcesDir) throws IOException {
        Path mcpBundleDir = tempResourcesDir.resolve("mongomcp");
        Files.createDirectories(mcpBundleDir);

        String offlineBundle = "offline-bundle-" + PLATFORM_TAG + "-" + BUNDLE_VERSION + ".tar.gz";
        ResourceExtractor.copyResource(mcpBundleDir, "t3/mongomcp/" + offlineBundle, offlineBundle);
    }

    /**
     * Copies three files but sets the executable flag only on the two shell scripts;
     * validate_installation.js is left without it.
     */
    static void extractInstallScripts(Path tempResourcesDir) throws IOException {
        ResourceExtractor.copyResource(tempResourcesDir, "t3/install/install_offline.sh", "install_offline.sh");
        ResourceExtractor.copyResource(tempResourcesDir, "t3/install/validate_installation.sh", "validate_installation.sh");
        ResourceExtractor.copyResource(tempResourcesDir, "t3/install/validate_installation.js", "validate_installation.js");

        InstallerFiles.setExecutableFlag(tempResourcesDir.resolve("install_offline.sh"));
        InstallerFiles.setExecutableFlag(tempResourcesDir.resolve("validate_installation.sh"));
    }
}
