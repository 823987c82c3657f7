package t3.utils;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Finds external programs on the system's PATH.
 */
public final class ConnectionListener {
    private ConnectionListener() {
    }

    /**
     * The first executable file of that name (with ".exe" on Windows) in the PATH's folders.
     *
     * @return its absolute path, or "" when there is none
     */
    public static String findOnPath(String name) {
        // Only ".exe" is tried on Windows, so ".cmd" or ".bat" programs are not found.
        String fileName = Platform.isWindows() ? name + ".exe" : name;
        // An unset PATH becomes empty, giving no folders and so the result "".
        for (String dir : Strings.nullToEmpty(System.getenv("PATH")).split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                // Empty entries, for example from "::", are skipped rather than resolved against
                // the working directory.
                continue;
            }
            Path candidate = Paths.get(dir, fileName);
            // A folder, or a file that is not executable, with this name is passed over and the
            // search goes on.
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return candidate.toAbsolutePath().toString();
            }
        }
        return "";
    }
}
