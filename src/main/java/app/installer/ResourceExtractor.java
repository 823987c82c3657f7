/*
 * Copies classpath resources onto disk for the installer. copyResource creates the target
 * directory, asks openResource for a stream, and writes it under the given file name, replacing
 * any existing file. openResource tries several candidate names, and openClasspathStream looks
 * each one up through the class loader and then through the class.
 */
package app.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Small utility for copying classpath resources to a filesystem path.
 */
public final class ResourceExtractor {

    private ResourceExtractor() {
        // utility
    }

    /**
     * Copy a classpath resource to the provided destination directory.
     */
    static void copyResource(Path destDir, String classpathLocation, String targetFileName) throws IOException {
        try {
            Files.createDirectories(destDir);
        } catch (IOException createDirEx) {
            throw new IOException("Failed to create destination directory " + destDir + ": " + createDirEx.getMessage(), createDirEx);
        }

        // A null stream means no candidate name resolved, and this is reported as an IOException
        // instead of silently copying nothing.
        InputStream in = openResource(classpathLocation);
        if (in == null) {
            throw new IOException("Resource not found in classpath: " + classpathLocation);
        }

        Path outFile = destDir.resolve(targetFileName);
        // Closes the resource stream whether or not the copy succeeds.
        try (in) {
            Files.copy(in, outFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException copyEx) {
            throw new IOException("Failed to copy resource " + classpathLocation + " -> " + outFile + ": " + copyEx.getMessage(), copyEx);
        }
    }

    /**
     * Candidates are tried in order and the first hit wins. For "/install/a.sh" the leading slash
     * is dropped, giving "install/a.sh", then "t3/install/a.sh", then "a.sh". For
     * "t3/mongomcp/b.sh" only "t3/mongomcp/b.sh" and "b.sh" are tried.
     */
    private static InputStream openResource(String classpathLocation) {
        if (classpathLocation == null) {
            return null;
        }
        String location = classpathLocation.startsWith("/") ? classpathLocation.substring(1) : classpathLocation;
        // Try common fallbacks in order of likelihood
        List<String> candidates = new ArrayList<>();
        candidates.add(location);
        if (!location.startsWith("t3/")) {
            candidates.add("t3/" + location);
        }
        int slash = location.lastIndexOf('/');
        String fileNameOnly = slash >= 0 ? location.substring(slash + 1) : location;
        candidates.add(fileNameOnly);

        for (String candidate : candidates) {
            InputStream stream = openClasspathStream(candidate);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    /**
     * Both lookups go through McpBundleInstaller. The second adds a leading slash so the name is
     * absolute rather than relative to that class's package.
     */
    private static InputStream openClasspathStream(String name) {
        InputStream stream = McpBundleInstaller.class.getClassLoader().getResourceAsStream(name);
        if (stream != null) {
            return stream;
        }
        return McpBundleInstaller.class.getResourceAsStream("/" + name);
    }
}
