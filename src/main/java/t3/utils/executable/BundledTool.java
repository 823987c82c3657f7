/*
 * Unpacks a tool executable shipped as a classpath resource into a per-version folder under the
 * application's base directory, and returns its filesystem path. resolveExecutable drives the
 * flow. It compares MD5 digests of the unpacked file and the bundled resource, and deletes and
 * re-copies the file when they differ or the file is missing. It then copies the third-party
 * notices beside the file and checks that the file can be read and is marked executable. Digests
 * live in one static map shared by every instance, keyed by path plus last-modified time for files
 * and by URL for resources.
 */
package t3.utils.executable;

import com.google.common.base.Strings;
import com.google.common.io.Resources;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.pmw.tinylog.Logger;

import t3.bundled.BundledToolsContext;
import t3.utils.AppDirectories;
import t3.utils.FeatureGuard;
import t3.utils.Platform;

public class BundledTool extends Tool {


    /**
     * Values are MD5 digest byte arrays; a concurrent map because all BundledTool instances read
     * and fill it.
     */
    private static final Map checksumCache = new ConcurrentHashMap<>();

    BundledTool(String name, ToolVersion version) {
        super(name, ToolLocation.BUNDLED, version);
    }

    @Override
    public boolean isAvailable() {
        try {
            // Guava's Resources.getResource throws IllegalArgumentException rather than returning
            // null when the resource is missing, so the catch below is what turns a missing
            // resource into false.
            return getResourceUrl() != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static void evictChecksum(String key) {
        checksumCache.remove(key);
    }

    /**
     * The digest is computed only on the first request for a key; if the supplier throws,
     * computeIfAbsent stores nothing and the exception reaches the caller, and a null digest is
     * not stored either.
     */
    private static byte[] cachedDigest(String key, Supplier supplier) {
        return (byte[]) checksumCache.computeIfAbsent(key, (Function<String, byte[]>) t -> md5Digest(supplier));
    }

    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is only used for generating a checksum")
    private static byte[] md5Digest(final Supplier supplier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] data = (byte[]) supplier.get();
            return digest.digest(data);
        } catch (NoSuchAlgorithmException nsae) {
            return null;
        }
    }

    /**
     * Failures are logged rather than thrown, so a missing notices file never stops the executable
     * itself from being used.
     */
    private void unpackNotices(String platform, String version){
        try {
            unpackResource(platform, version, "THIRD-PARTY-NOTICES");
        } catch (Exception e) {
            Logger.error(e, "Couldn't unpack resource files");
        }
    }

    private void unpackResource(String platform, String version, String resourceName) {
        // Copying is skipped when the target exists, so a notices file is written once per version
        // folder and not refreshed here.
        File resourceLocation = toolFile(version, resourceName);
        if (resourceLocation.exists()) {
            return;
        }

        try {
            // Builds "<platform>/<version>/<resourceName>", dropping the middle segment for a null
            // version; e.g. "linux/tools", "100.9.x" and the notices name give
            // "linux/tools/100.9.x/THIRD-PARTY-NOTICES", the same folder getResourceUrl reads the
            // executable from.
            String resourcePath = platform;
            if (version != null) {
                resourcePath += "/" + version;
            }
            resourcePath += "/" + resourceName;

            FileUtils.copyURLToFile(Resources.getResource(BundledToolsContext.class,  resourcePath), resourceLocation);
        } catch (Exception e) {
            Logger.error(e, "Couldn't unpack bundled third-party resource: " + resourceName);
        }
    }

    /**
     * Resolves <base>/third-party/<app version directory>/tools/<version>/<fileName>; e.g. version
     * "100.9.x" and file "tool" give .../tools/100.9.x/tool.
     */
    private File toolFile(String version, String fileName) {
        return Paths.get(AppDirectories.getBaseDirectory().toAbsolutePath().toString(),
                "third-party",
                FeatureGuard.getInstance().getVersionDirectory(),
                "tools",
                version,
                fileName).toFile();
    }

    @Override
    public String getPath() {
        // The ".exe" suffix on Windows matches the one getResourceUrl adds, since the unpacked
        // file is compared against that resource.
        String fileName = this.name + (Platform.isWindows() ? ".exe" : "");
        return toolFile(getVersion().getUserString(), fileName).toString();
    }

    @Override
    public String resolveExecutable() throws ToolException {
        try {

            String path = getPath();
            // When the resource is missing this throws, which lands in the outer catch and fails
            // the whole resolution.
            URL url = getResourceUrl();

            File file = new File(path);

            if (file.exists()) {

                //The last modified timestamp is part of the cache key, so a changed file
                //gets its checksum computed again
                byte[] fileDigest = new byte[0];
                // If the file cannot be read, its digest stays an empty array, which never equals
                // a 16-byte MD5 digest, so the file is treated as modified and restored.
                try {
                    // E.g. "/.../tool$12345"; touching the file gives a new key, so its content is
                    // hashed again.
                    String cacheKey = path + "$" + file.lastModified();
                    fileDigest = cachedDigest(cacheKey, () -> {
                        try {
                            return org.apache.commons.io.IOUtils.toByteArray(file.toURI());
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(e, "Could not determine signature of file at '" + path + "'.");
                }

                byte[] resourceDigest;
                try {
                    // Resources are keyed by URL alone, so once a resource has been hashed it is
                    // not read again while its entry stays in the map.
                    resourceDigest = cachedDigest(url.toString(), () -> {
                        try {
                            return org.apache.commons.io.IOUtils.toByteArray(url);
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(e, "Could not determine signature of resource at '" + url.toString() + "'.");
                    // Without the resource digest there is nothing to compare the existing file
                    // against, so resolution stops here.
                    throw new ToolException(location, path, "Bundled executable could not be unpacked.");
                }

                //Restore the file if its checksum differs from the bundled resource's checksum
                if (!Arrays.equals(resourceDigest, fileDigest )) {
                    Logger.warn("Bundled file at '" + file + "' was modified and will be restored.");
                    try {
                        // Deleting the stale file lets the following !file.exists() block copy it
                        // fresh from the resource.
                        FileUtils.forceDelete(file);
                    } catch (Exception e) {
                        Logger.error(e, "Could not delete out of date bundled file at '" + file + "'.");
                        throw new ToolException(location, path, "Bundled executable could not be unpacked.");
                    }
                }
            }

            // Reached both on first use and right after a modified file was deleted above.
            if (!file.exists()) {

                Logger.info("Bundled executable was not yet unpacked. (expected at '" + path + "')");

                //New file, remove the previous checksum
                evictChecksum(path);

                try {
                    //First time this version tries to unpack, delete all the previous unpacked executables
                    if (!file.getParentFile().exists()) {
                        // The parent is .../tools/<version> and its parent is .../tools, so when
                        // this version's folder is absent, all previously unpacked versions under
                        // tools are removed first; deleteQuietly reports no failure.
                        FileUtils.deleteQuietly(file.getParentFile().getParentFile());
                    }
                } catch (Exception e) {
                    Logger.error(e, "Previous bundled executables could not be deleted. (target was '" + path + "')");
                }

                try {
                    //Create the target folder
                    FileUtils.forceMkdir(file.getParentFile());

                    //Resource exists but not present in the uncompressed folder
                    FileUtils.copyURLToFile(url, file);
                    // Notices are copied only when the executable was freshly unpacked, into the
                    // same version folder.
                    unpackNotices(this.getPlatformDirectory(), this.getVersion().getUserString());

                } catch (Exception e) {
                    Logger.error(e, "Bundled executable could not be unpacked. (target was '" + path + "')");
                    throw new ToolException(location, path, "Bundled executable could not be unpacked.");
                }
            }

            //Ensure reading is possible, file might be corrupted
            try {
                // Reads the whole file and discards the bytes; a read failure aborts with a
                // ToolException.
                org.apache.commons.io.IOUtils.toByteArray(file.toURI());
            } catch (Exception e) {
                Logger.error(e, "Bundled executable could not be read. (location: '" + path + "')");
                throw new ToolException(location, path, "Bundled executable could not be unpacked.");
            }

            //Ensure executability
            try {
                if (!file.canExecute()) {
                    // The executable bit is set only when it is not already present.
                    file.setExecutable(true);
                }
            } catch (Exception e) {
                Logger.error(e, "Bundled executable could not be marked as executable. (location: '" + path + "')");
                throw new ToolException(location, path, "Bundled executable could not be unpacked.");
            }

            Logger.debug("Path is '" + path + "'.");

            return path;

        } catch (Exception e) {
            // Every exception from the body, including the ToolExceptions thrown above, is caught
            // here and replaced by one with a null path, which ToolException stores as an empty
            // string.
            Logger.warn(e, "Unexpected error while trying to locate and unpack the bundled resource.");
            throw new ToolException(location, null, "Bundled executable could not be unpacked.");
        }

    }

    private URL getResourceUrl() {
        String fileName = this.name + (Platform.isWindows() ? ".exe" : "");
        String versionString = getVersion().getUserString();
        // Loaded relative to BundledToolsContext as "<platform>/tools/<user version>/<name>", e.g.
        // "win/tools/100.9.x/tool.exe" on Windows.
        return Resources.getResource(BundledToolsContext.class,  this.getPlatformDirectory() + "/" + versionString + "/" + fileName);
    }

    /**
     * Picks "win", "aarch64-mac" or "mac" (Macs split by CPU), or "linux", each followed by
     * "/tools".
     */
    private String getPlatformDirectory() {
        String path = null;
        if (Platform.isWindows()) {
            path = "win";
        } else if (Platform.isMac()) {
            if (Platform.isAarch64()) {
                path = "aarch64-mac";
            } else {
                // Intel
                path = "mac";
            }
        } else if (Platform.isLinux()) {
            path = "linux";
        }
        return path + "/tools";
    }

    @Override
    public String getDisplayName() {
        // E.g. version string "version 100.9" gives "Bundled version 100_9"; a null version string
        // gives "Bundled ".
        return "Bundled " + Strings.nullToEmpty(getVersionString()).replace(".", "_");
    }

}
