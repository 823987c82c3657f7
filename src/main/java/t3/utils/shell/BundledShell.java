/*
 * Finds the shell executable packaged as a classpath resource and unpacks it, with its license and
 * library files, into a version folder under the application's base directory. resolveExecutable
 * compares MD5 digests of the installed file and the packaged resource. It deletes a copy that
 * doesn't match, extracts a missing one, checks that the file can be read and marks it executable
 * before returning its path. Digests are kept in a static concurrent cache. The version's
 * isLegacyShell decides the executable name, the folder name and which extra files are copied.
 */
package t3.utils.shell;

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
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import t3.bundled.BundledToolsContext;
import t3.utils.AppDirectories;
import t3.utils.FeatureGuard;
import t3.utils.Platform;

/**
 * Describes a `mongo` location that is / will be bundled with the application.
 */
public class BundledShell extends ConnectionType {

	/**
	 * Raw map from key strings to digest byte arrays, shared by all instances; a ConcurrentHashMap
	 * makes computeIfAbsent atomic for each key.
	 */
	private static final Map digestCache = new ConcurrentHashMap();

	@Override
	public boolean isAvailable() {
		// Available means only that the resource for this platform and version resolves; Guava's
		// Resources.getResource throws when it is missing, which gives false here.
		try {
			URL url = getResourceUrl();
			return url != null;
		} catch (Exception e) {
			return false;
		}
	}

	BundledShell(ShellVersion version) {
		super(MongoDriverKind.BUNDLED, version);
	}

	public boolean isLegacyShell() {
		return getVersion().isLegacyShell();
	}

	private static void evictCachedDigest(String path) {
		digestCache.remove(path);
	}

	/**
	 * Each key is hashed at most once while the result is non-null; a null from md5 is not stored,
	 * so it is computed again next time. Exceptions from the supplier reach the caller.
	 */
	private static byte[] digestOf(String key, Supplier supplier) {
		return (byte[]) digestCache.computeIfAbsent(key, k -> md5(supplier));
	}

	@SuppressFBWarnings(
			value = "WEAK_MESSAGE_DIGEST_MD5",
			justification = "MD5 is only used for generating a checksum"
	)
	private static byte[] md5(Supplier supplier) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The supplier's bytes are read fully into memory before they are hashed.
			return digest.digest((byte[]) supplier.get());
		} catch (NoSuchAlgorithmException e) {
			// This will only occur if MD5 isn't supported on the current platform.
			return null;
		}
	}

	/**
	 * The outer catch only logs, and copyResource logs its own failures, so missing extra files
	 * never make resolveExecutable fail.
	 */
	private void extractLicenses(String platformHint, String resourcePath) {
		try {
			// Legacy and newer shells ship license files under different names.
			if (this.isLegacyShell()) {
				copyResource(platformHint, resourcePath, "LICENSE-Community.txt");
				copyResource(platformHint, resourcePath, "MPL-2");
				copyResource(platformHint, resourcePath, "THIRD-PARTY-NOTICES");
			} else {
				copyResource(platformHint, resourcePath, "LICENSE-crypt-library");
				copyResource(platformHint, resourcePath, "LICENSE-mongosh");
				copyResource(platformHint, resourcePath, "THIRD_PARTY_NOTICES");
			}

			// Platform specific libraries required by the bundled shell
			if (Platform.isWindows()) {
				if (this.isLegacyShell()) {
					copyResource(platformHint, resourcePath, "libeay32.dll");
					copyResource(platformHint, resourcePath, "ssleay32.dll");
					copyResource(platformHint,resourcePath, "msvcp140.dll");
					copyResource(platformHint,resourcePath, "vcruntime140_1.dll");
				} else {
					copyResource(platformHint, resourcePath, "mongosh_crypt_v1.dll");
				}
			}

			if (Platform.isMac()) {
				if (this.isLegacyShell()) {
					copyResource(platformHint, resourcePath, "libcrypto.1.0.0.dylib");
					copyResource(platformHint, resourcePath, "libssl.1.0.0.dylib");
				} else {
					copyResource(platformHint, resourcePath, "mongosh_crypt_v1.dylib");
				}
			}

			// On Linux only the newer shell needs an extra library.
			if (Platform.isLinux() && !this.isLegacyShell()) {
				copyResource(platformHint, resourcePath, "mongosh_crypt_v1.so");
			}
		} catch (Exception e) {
			org.pmw.tinylog.Logger.error(e, "Couldn't unpack resource files");
		}
	}


	/**
	 * Resolves platformHint/resourcePath/resourceName relative to BundledToolsContext. For
	 * example, hint "win/shell", path "5.0.x" and name "MPL-2" give "win/shell/5.0.x/MPL-2".
	 */
	private void copyResource(String platformHint, String resourcePath, String resourceName) {
		File targetFile = resolveInstallFile(resourcePath, resourceName);
		// Files that already exist are never overwritten; only the executable is checked by
		// digest.
		if (targetFile.exists()) {
			return;
		}

		try {
			String finalPlatformHint = platformHint;
			if (resourcePath != null) {
				finalPlatformHint = finalPlatformHint + "/" + resourcePath;
			}
			finalPlatformHint = finalPlatformHint + "/" + resourceName;

			URL bundleResourceUrl = Resources.getResource(BundledToolsContext.class, finalPlatformHint);
			FileUtils.copyURLToFile(bundleResourceUrl, targetFile);
		} catch (Exception e) {
			org.pmw.tinylog.Logger.error(e, "Couldn't unpack bundled third-party resource: " + resourceName);
		}
	}

	/**
	 * Builds base/third-party/versionDirectory/folder/resourcePath/resourceName, where folder is
	 * "shell" for legacy versions and "mongosh" otherwise.
	 */
	private File resolveInstallFile(String resourcePath, String resourceName) {
		String cyreTorPath = "shell";
		if (!this.isLegacyShell()) {
			cyreTorPath = "mongosh";
		}
		return Paths.get(AppDirectories.getBaseDirectory().toAbsolutePath().toString(),
				"third-party",
				FeatureGuard.getInstance().getVersionDirectory(),
				cyreTorPath,
				resourcePath,
				resourceName)
				.toFile();
	}

	/**
	 * For example, VSH on Windows gives "mongosh.exe" and V44 on Linux gives "mongo".
	 */
	public String getExecutableName() {
		String executable = "mongosh";
		if (isLegacyShell()) {
			executable = "mongo";
		}

		if (Platform.isWindows()) {
			executable += ".exe";
		}

		return executable;
	}

	@Override
	public String getPath() {
		String executableName = getExecutableName();
		// The version's user string names the folder, so V44 installs to .../shell/4.4.x/mongo on
		// Linux.
		return resolveInstallFile(getVersion().getUserString(), executableName).toString();
	}

	@Override
	public String resolveExecutable() throws ShellException {
		try {
			String executablePath = getPath();
			URL resourceUrl = getResourceUrl();

			File executableFile = new File(executablePath);
			if (executableFile.exists()) {
				// Check if the digest of the packaged executable is equal to the digest of the installed executable.
				// If they are not equals we overwrite the installed executable.
				byte[] fileDigest = new byte[0];
				// The cache key adds the modification time, so a rewritten file gets a new digest.
				// If hashing fails, fileDigest stays empty, doesn't match, and the file is
				// extracted again.
				try {
					fileDigest = digestOf(executablePath + "$" + executableFile.lastModified(),
							() -> {
								try {
									return IOUtils.toByteArray(executableFile.toURI());
								} catch (IOException e) {
									throw new RuntimeException(e);
								}
							});
				} catch (Exception e) {
					org.pmw.tinylog.Logger.error(
							e,
							"Could not determine signature of file at '" + executablePath + "'.");
				}

				// A resource that can't be hashed is fatal, because nothing could be unpacked from
				// it.
				byte[] resourceDigest = null;
				try {
					resourceDigest = digestOf(resourceUrl.toString(),
							() -> {
								try {
									return IOUtils.toByteArray(resourceUrl);
								} catch (IOException e) {
									throw new RuntimeException(e);
								}
							});
				} catch (Exception e) {
					org.pmw.tinylog.Logger.error(
							e,
							"Could not determine signature of resource at '" + resourceUrl.toString() + "'.");
					throw new ShellException(kind, executablePath, "Bundled executable could not be unpacked.");
				}

				// After deletion, the next block sees the file missing and extracts it again.
				if (!Arrays.equals(resourceDigest, fileDigest)) {
					org.pmw.tinylog.Logger.warn("Bundled file at '" + executableFile + "' was modified and will be restored.");

					try {
						FileUtils.forceDelete(executableFile);
					} catch (Exception e) {
						org.pmw.tinylog.Logger.error(
								e,
								"Could not delete out of date bundled file at '" + executableFile + "'.");
						throw new ShellException(kind, executablePath, "Bundled executable could not be unpacked.");
					}
				}
			}

			if (!executableFile.exists()) {
				org.pmw.tinylog.Logger.info("Bundled executable was not yet unpacked. (expected at '" + executablePath + "')");

				// Evict the cached digest for this path.
				evictCachedDigest(executablePath);

				try {
					// A missing version folder means a different version is installed. Its
					// grandparent, the folder holding all versions for this shell type, is deleted
					// before extraction.
					if (!executableFile.getParentFile().exists()) {
						File leastSpecificDir = executableFile.getParentFile().getParentFile();
						FileUtils.deleteQuietly(leastSpecificDir);
					}
				} catch (Exception e) {
					org.pmw.tinylog.Logger.error(e, "Previous bundled executables could not be deleted. (target was '" + executablePath + "')");
				}

				try {
					FileUtils.forceMkdir(executableFile.getParentFile());
					FileUtils.copyURLToFile(resourceUrl, executableFile);

					// License and library files are extracted only together with a newly copied
					// executable.
					this.extractLicenses(getResourceDir(), getVersion().getUserString());
				} catch (Exception e) {
					org.pmw.tinylog.Logger.error(e, "Bundled executable could not be unpacked. (target was '" + executablePath + "')");
					throw new ShellException(kind, executablePath, "Bundled executable could not be unpacked.");
				}
			}

			try {
				// The whole file is read only to prove it is readable; the bytes are discarded.
				IOUtils.toByteArray(executableFile.toURI());
			} catch (Exception e) {
				org.pmw.tinylog.Logger.error(e, "Bundled executable could not be read. (location: '" + executablePath + "')");
				throw new ShellException(kind, executablePath, "Bundled executable could not be unpacked.");
			}

			try {
				if (!executableFile.canExecute()) {
					executableFile.setExecutable(true);
				}
			} catch (Exception e) {
				org.pmw.tinylog.Logger.error(e, "Bundled executable could not be marked as executable. (location: '" + executablePath + "')");
				throw new ShellException(kind, executablePath, "Bundled executable could not be unpacked.");
			}

			org.pmw.tinylog.Logger.debug("Path is '" + executablePath + "'.");
			return executablePath;
		} catch (Exception ex) {
			org.pmw.tinylog.Logger.warn(ex, "Unexpected error while trying to locate and unpack the bundled resource.");
			throw new ShellException(kind, null, "Bundled executable could not be unpacked.");
		}
	}

	private URL getResourceUrl() {
		String executable = getExecutableName();
		String resourceRoot = getVersion().getUserString();
		// Uses the same layout as the install path, platform folder/shell/user string/executable,
		// and throws if the resource is absent.
		return Resources.getResource(BundledToolsContext.class, getResourceDir() + "/" + resourceRoot + "/" + executable);
	}

	/**
	 * On Macs, aarch64 gets its own folder; an Intel Mac gives "mac/shell" and Windows gives
	 * "win/shell".
	 */
	private String getResourceDir() {
		String p = null;
		if (Platform.isWindows()) {
			p = "win";
		} else if (Platform.isMac()) {
			if (Platform.isAarch64()) {
				p = "aarch64-mac";
			} else {
				p = "mac";
			}
		} else if (Platform.isLinux()) {
			p = "linux";
		}
		p += "/shell";
		return p;
	}

	@Override
	public String getDisplayName() {
		// Dots become underscores: V44's "version 4.4" gives "Bundled version 4_4", and a null
		// version string gives "Bundled ".
		return "Bundled " + Strings.nullToEmpty(getVersionString()).replace(".", "_");
	}
}
