package t3.utils.io.paths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Paths of files the program writes.
 */
public final class FilePaths {
    private FilePaths() {
    }

    /**
     * The absolute form of the path, with its folder created when missing.
     */
    public static Path resolve(Path path) {
        // Normalized, so ".." parts are resolved before the folders are created.
        Path resolved = path.toAbsolutePath().normalize();
        try {
            // A root path has no parent, so there is no folder to create.
            if (resolved.getParent() != null) {
                Files.createDirectories(resolved.getParent());
            }
        } catch (IOException e) {
            // Unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return resolved;
    }
}
