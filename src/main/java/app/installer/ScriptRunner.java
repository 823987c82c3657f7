package app.installer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import t3.utils.Platform;

public class ScriptRunner {

    /**
     * Returns the script's exit code; the destination path is its only argument. On timeout the
     * process is killed and IOException thrown.
     */
    public static int runScript(File script, String mcpBundleDestPath) throws IOException, InterruptedException {
        if (script == null) {
            throw new IllegalArgumentException("script must not be null");
        }

        ProcessBuilder pb = buildProcess(script, mcpBundleDestPath);

        // Run in the script's directory
        File scriptDir = script.getParentFile();
        // Running from the script's own folder lets relative paths inside it resolve against the
        // extracted resources.
        if (scriptDir == null || !scriptDir.exists()) {
            // Fallback to current directory if script parent is not available
            scriptDir = new File(System.getProperty("user.dir"));
        }
        pb.directory(scriptDir);

        // Merging stderr into stdout lets a single gobbler drain both.
        pb.redirectErrorStream(true);
        Process proc = pb.start();

        // Start background thread to consume output/error streams to avoid blocking and expose logs.
        StreamGobbler procOutputReader = new StreamGobbler(proc.getInputStream());
        procOutputReader.start();

        // Wait with a timeout to avoid hanging indefinitely
        long timeoutMinutes = 5;
        boolean finished = proc.waitFor(timeoutMinutes, TimeUnit.MINUTES);
        if (!finished) {
            proc.destroyForcibly();
            // Joined after the kill so remaining output is logged before the exception.
            procOutputReader.join();
            throw new IOException("Timeout waiting for script");
        }

        int exit = proc.exitValue();
        // Joined so all output is logged before the exit code is returned.
        procOutputReader.join();
        return exit;
    }

    private static ProcessBuilder buildProcess(File script, String mcpBundleDestPath) {
        String shell = script.getAbsolutePath();
        List<String> args = new ArrayList<>();
        // A null path runs the script with no arguments.
        if (mcpBundleDestPath != null) {
            args.add(mcpBundleDestPath);
        }

        if (Platform.isWindows()) {
            return buildWindowsProcess(args, shell);
        } else {
            return buildShellProcess(script, args, shell);
        }
    }

    @NotNull
    private static ProcessBuilder buildShellProcess(File script, List<String> args, String shell) {
        makeExecutable(script);
        // If executable it runs directly, e.g. ["/x/install_offline.sh", "/dest"]; otherwise as
        // ["sh", "/x/install_offline.sh", "/dest"].
        if (script.canExecute()) {
            args.add(0, shell);
        } else {
            // Fall back to sh if script isn't executable
            args.add(0, shell);
            args.add(0, "sh");
        }
        return new ProcessBuilder(args);
    }

    private static void makeExecutable(File script) {
        try {
            if (!script.setExecutable(true, false)) {
                // Best effort: try setting just for owner
                script.setExecutable(true);
            }
        } catch (SecurityException ignored) {
            // Ignore if we cannot change permissions; we'll fall back to sh
        }
    }

    @NotNull
    private static ProcessBuilder buildWindowsProcess(List<String> args, String shell) {
        // Run the script through cmd.exe
        args.add(0, shell);
        args.add(0, "/c");
        // Inserts at 0 in reverse order, giving ["cmd.exe", "/c", script, dest].
        args.add(0, "cmd.exe");
        return new ProcessBuilder(args);
    }
}
