/*
 * Builds Tool instances for the three locations and turns a stored config string back into a Tool.
 * Bundled tools are cached in a static map keyed by name and version, so repeated requests return
 * the same BundledTool. resolve and resolveTool fall back from a bundled resource to the system
 * path when none is packaged; resolveTool first honours any tool chosen in the shell settings.
 * parseKey reverses Tool.toConfigString, and cleanThirdParty supplies a task that prunes unpacked
 * tool folders of other application versions.
 */
package t3.utils.executable;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.FeatureGuard;
import t3.utils.NumberFormats;
import t3.utils.Platform;
import t3.utils.settings.Settings;
import t3.utils.settings.ShellSettings;

public class ToolFactory {

    /**
     * Matches "name:location:version|path": name and location cannot contain ':', the version may
     * be empty and stops at the first '|', and the path is the rest; e.g.
     * "tool:user_specified:AUTO|/opt/bin/tool" gives "tool", "user_specified", "AUTO",
     * "/opt/bin/tool".
     */
    private static final Pattern propertyPattern = Pattern.compile("^([^:]+):([^:]+):([^|]*)\\|(.*)$");
    /**
     * Keys are commons-math Pair(name, version) objects and values are BundledTool instances.
     */
    private static final Map toolCache = new HashMap<>();

    public static Tool onPath(String name) {
        return new OnPathTool(name);
    }

    public static Tool bundled(String name) {
        return bundledWithVersion(name, null);
    }

    private static boolean isVersionOverride(ToolVersion version) {
        // True for every version other than DEFAULT, including AUTO.
        return !version.equals(ToolVersion.DEFAULT);
    }

    public static Tool bundledWithVersion (String name, ToolVersion version) {

        BundledTool tool = (BundledTool)toolCache.get(new Pair(name, version));
        if (tool == null) {

            ToolVersion resolvedVersion = version;
            // A null version or any version other than DEFAULT is replaced by the version from the
            // shell settings; only DEFAULT is used as given, e.g. bundledWithVersion("tool", V42)
            // builds a tool with whatever version the settings hold.
            if (resolvedVersion == null || isVersionOverride(resolvedVersion)) {
                resolvedVersion = new ShellSettings(Settings.getInstance()).getToolVersion();
            }

            tool = new BundledTool(name, resolvedVersion);
            toolCache.put(new Pair(name, resolvedVersion), tool);
        }

        return tool;
    }
    
    public static Tool userSpecified(String name, String path) {
        return new UserSpecifiedTool(name, path);
    }

    /**
     * Deletes everything under the "third-party" directory except the "100.0.0" directory and the current version's directory
     */
    public static Runnable cleanThirdParty () {
        // Nothing is deleted until the returned Runnable runs; a missing base directory, a missing
        // third-party folder or a plain file in its place each log and stop.
        return () -> {
            Path path = AppDirectories.getBaseDirectory();
            if (path == null) {
                Logger.debug("No .3T/ directory found, terminating cleanup process.");
                return;
            }
            String thirdPartyPath = Paths.get(path.toAbsolutePath().toString(), "third-party").toString();
            File thirdPartyDir = new File(thirdPartyPath);
            if (!thirdPartyDir.exists()) {
                Logger.debug("No .3T/third-party/ directory found, terminating cleanup process.");
                return;
            }
            if (!thirdPartyDir.isDirectory()) {
                Logger.warn("Unexpected file found. This file supposed to be a directory instead of file. " + thirdPartyDir.getAbsolutePath());
                return;
            }
            File[] childFiles = null;
            try {
                // listFiles returns null on an I/O error, and a SecurityException also leaves
                // childFiles null; both end the cleanup below.
                childFiles = thirdPartyDir.listFiles();
            } catch (SecurityException se) {
                Logger.error(se, "Failed to read children files/directories under '.3T/third-party'");
            }
            if (childFiles == null) {
                return;
            }
            List deletedDirs = new ArrayList<>();
            List deletedFiles = new ArrayList<>();
            for (File child : childFiles) {
                // Keep the '100.0.0' directory
                if ("100.0.0".equals(child.getName())) {
                    continue;
                }
                // Keep the current version's directory
                if (FeatureGuard.getInstance().getVersionDirectory().equals(child.getName())) {
                    continue;
                }
                if (!child.isDirectory()) {
                    String fileName = child.getName();
                    try {
                        Files.delete(child.toPath());
                        deletedFiles.add(fileName);
                    } catch (IOException ioe) {
                        Logger.warn(ioe, "Failed to remove unexpected file under third-party: " + fileName);
                    }
                    continue;
                }
                String dirName = child.getName();
                try {
                    FileUtils.deleteDirectory(child);
                    deletedDirs.add(dirName);
                } catch (IOException | IllegalArgumentException e) {
                    Logger.error(e, "Failed to remove directory " + dirName);
                }
            }
            // Only names actually removed are reported; directories pick "directory" or
            // "directories" inline, files use NumberFormats.pluralize.
            if (!deletedDirs.isEmpty()) {
                String unit = deletedDirs.size() == 1 ? "directory" : "directories";
                Logger.info("Removed " + deletedDirs.size() + " " + unit + ": " + deletedDirs);
            }
            if (!deletedFiles.isEmpty()) {
                Logger.info("Removed " + NumberFormats.pluralize(deletedFiles.size(), "file") + ": " + deletedFiles);
            }
        };
    }

    /**
     * @return the "mongo" tool as resolved by {@link #resolveTool(String)}
     */
    public static Tool mongo() {
        return resolveTool("mongo");
    }

    private static String findMacJavaPath() {
        String path = System.getProperty("java.library.path");

        if (path != null) {
            // Splits java.library.path on ':' and keeps the first entry ending in
            // "/Contents/Java", e.g. "/Applications/X.app/Contents/Java"; null when the property
            // is absent or nothing matches.
            path = (String) Arrays.stream(path.split(":"))
                    .filter(p -> p.endsWith("/Contents/Java"))
                    .findFirst().orElse(null);
        }

        return path;
    }

    public static Optional<String> findMacBundlePath() {

        if (!Platform.isMac()) {
            return Optional.empty();
        }

        // Either system property marks a command-line run, for which no bundle path is reported.
        boolean cli = System.getProperty("T3Machine") != null
                || System.getProperty("3TMachine") != null;

        if (cli) {
            return Optional.empty();
        }

        String path = findMacJavaPath();
        // A null or blank path gives an empty Optional rather than one holding whitespace.
        if (!Strings.nullToEmpty(path).trim().isEmpty()) {
            return Optional.of(path);
        }

        return Optional.empty();
    }

    public static boolean isBundledAvailable(String toolName) {
        // Builds, or reuses from the cache, a bundled tool just to check whether its resource is
        // packaged.
        return bundled(toolName).isAvailable();
    }

    /**
     *
     * @param name The tool name
     * @return a “bundled” version if available, and otherwise falls back to the “on_path” version
     */
    public static Tool resolve(String name) {
        // Unlike resolveTool, this ignores any tool chosen in the settings.
        return isBundledAvailable(name) ? bundled(name) : onPath(name);
    }

    /**
     * @param name The tool name
     * @return The tool specified in the settings. If none is specified, return "bundled" if a resource exists,
     *         falling back to "on_path".
     */
    @Deprecated
    public static Tool resolveTool(String name) {

        // A tool from the settings wins whatever its location; only when none is set is bundled
        // tried, then the system path.
        Tool tool = new ShellSettings(Settings.getInstance()).getTool(name);

        if (tool == null) {
            tool = bundled(name);
            if (!tool.isAvailable()) {
                tool = onPath(name);
            }
        }

        return tool;
    }

    /**
     * @param key key value e.g "mongo:user_specified:AUTO|/path/to/mongo"
     * @param parseVersion true if the version part of the key should be parsed
     * @return tool
     */
    public static Tool parseKey(String key, boolean parseVersion) {
        // Null or empty keys, and keys that do not match propertyPattern, give null rather than a
        // tool.
        if (Strings.isNullOrEmpty(key)) {
            return null;
        }

        Matcher matcher = propertyPattern.matcher(key);
        if (matcher.find()) {
            String name = matcher.group(1);
            ToolLocation location = ToolLocation.fromPropertiesKey(matcher.group(2));

            //Unknown locations fall back to bundled
            if (location == null) {
                location = ToolLocation.BUNDLED;
            }

            // A bundled location, whether stored or defaulted above, becomes ON_PATH when no
            // resource is packaged for the name; e.g. "tool:foo::|" without a resource yields an
            // on-path tool.
            if (location == ToolLocation.BUNDLED && !isBundledAvailable(name)) {
                location = ToolLocation.ON_PATH;
            }

            ToolVersion version = new ShellSettings(Settings.getInstance()).getToolVersion(); //Default version
            if (parseVersion) {
                // fromPropertyString matches by prefix, so "version 4.2" gives V42 and an empty
                // group gives AUTO.
                version = ToolVersion.fromPropertyString(matcher.group(3));
            }

            //Bundled shells always use their default version
            if (location == ToolLocation.BUNDLED && version != ToolVersion.DEFAULT) {
                // A bundled tool gets DEFAULT whatever was parsed, and bundledWithVersion keeps
                // DEFAULT as given; e.g. "tool:bundled:version 4.2|" yields a bundled tool at
                // version 100.9.x.
                version = ToolVersion.DEFAULT;
            }

            // The path is used only for USER_SPECIFIED; the on-path branch ignores both path and
            // version.
            String path = matcher.group(4);

            switch (location) {
                case BUNDLED: return bundledWithVersion(name, version);
                case USER_SPECIFIED: return userSpecified(name, path);
                default: return onPath(name);
            }
        } else {
            return null;
        }
    }

}
