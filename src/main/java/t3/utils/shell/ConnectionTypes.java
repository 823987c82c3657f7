package t3.utils.shell;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import t3.utils.Platform;
import t3.utils.settings.MongoSettings;
import t3.utils.settings.Settings;

public class ConnectionTypes {

	private ConnectionTypes() {
	}

	/**
	 * Groups: type name, kind key, version property (no "|"), then the path. Example:
	 * "mongo:user_specified:AUTO|/opt/bin/mongo" gives path "/opt/bin/mongo". The path may be
	 * empty.
	 */
	private static final Pattern keyPattern = Pattern.compile("^([^:]+):([^:]+):([^|]*)\\|(.*)$");
	private static final Map shellCache = new HashMap();

	/**
	 * Creates a `mongo` facade that's on the system's path.
	 */
	public static ConnectionType onPathShell() {
		return new OnPathShell();
	}

	/**
	 * Creates a `mongo` facade that uses the default shell bundled with the application.
	 */
	public static ConnectionType defaultBundledShell() {
		return bundledShell(null);
	}

	/**
	 * Returns whether the given version is neither the default nor the 5.0 version. Bundled shells with such a version
	 * use the configured version instead.
	 */
	public static boolean isVersionSpecific(ShellVersion version) {
		// True for AUTO, V44, V42, V40 and V36.
		return !version.equals(ShellVersion.DEFAULT) && !version.equals(ShellVersion.V50);
	}

	/**
	 * Creates a 'mongo' facade that uses a specific shell bundled with the application. Defaults to the configured
	 * settings if '{@code version}' is '{@code null}'.
	 */
	public static ConnectionType bundledShell(ShellVersion version) {
		BundledShell shell = (BundledShell) shellCache.get(version);
		if (shell == null) {
			ShellVersion vers = version;
			// Null and version-specific requests are replaced by the configured shell version
			// before the shell is created.
			if (vers == null || isVersionSpecific(vers)) {
				vers = new MongoSettings(Settings.getInstance()).getConfiguredShellVersion();
			}

			shell = new BundledShell(vers);
			shellCache.put(vers, shell);
		}

		return shell;
	}

	public static ConnectionType userSpecifiedShell(String exePath) {
		return new UserSpecifiedShell(exePath);
	}

	/**
	 * Gets the shell that should currently be used for communication with MongoDB. This depends on the configured
	 * shell choice (in the preferences) and its availability (may change over the applications runtime).
	 */
	public static ConnectionType getActiveShell() {
		return findActiveShell();
	}

	private static String findMacBundleDir() {
		// First entry of "java.library.path" that points into an app bundle's Contents/Java directory
		String libPath = System.getProperty("java.library.path");
		// Splits on ":" and keeps the first entry ending in "/Contents/Java", for example
		// "/Apps/Tool.app/Contents/Java". Gives null if there is none.
		if (libPath != null)
			libPath = Arrays.stream(libPath.split(":"))
					.filter(p -> p.endsWith("/Contents/Java"))
					.findFirst().orElse(null);
		return libPath;
	}

	public static Optional findMacBundlePath() {
		if (Platform.isMac()) {
			// If either machine property is set, no bundle path is reported.
			boolean isComposed = System.getProperty("T3Machine") != null || System.getProperty("3TMachine") != null;
			if (!isComposed) {
				String path = findMacBundleDir();
				if (!Strings.nullToEmpty(path).trim().isEmpty()) {
					return Optional.of(path);
				}
			}
		}

		return Optional.empty();
	}

	public static boolean isBundledAvailable() {
		return defaultBundledShell().isAvailable();
	}

	/**
	 * Returns the default type to use on first start. Will choose the bundled shell if it's present and the
	 * on path shell otherwise.
	 */
	public static ConnectionType chooseShell() {
		if (isBundledAvailable()) {
			return defaultBundledShell();
		} else {
			return onPathShell();
		}
	}

	/**
	 * Finds the active connection type or assigns a default fallback if it can't be retrieved.
	 */
	public static ConnectionType findActiveShell() {
		ConnectionType type = new MongoSettings(Settings.getInstance()).getMongoType();
		// Without a stored preference, the bundled shell is preferred and the on-path shell is the
		// fallback.
		if (type == null) {
			type = defaultBundledShell();
			if (!type.isAvailable()) {
				type = onPathShell();
			}
		}

		return type;
	}

	/**
	 * Parses the given input value and constructs a {@link t3.utils.shell.ConnectionType} or returns {@code null} if
	 * the value can not be parsed.
	 *
	 * @param value         the value to parse
	 * @param loadExeFilter whether the shell version is read from {@code value} instead of the configured one
	 */
	public static ConnectionType parseShell(String value, boolean loadExeFilter) {
		if (Strings.isNullOrEmpty(value)) {
			return null;
		}

		Matcher matcher = keyPattern.matcher(value);
		if (matcher.find()) {
			// An unknown or missing kind key is treated as bundled.
			MongoDriverKind kind = MongoDriverKind.fromPropertiesKey(matcher.group(2));
			if (kind == null) {
				kind = MongoDriverKind.BUNDLED;
			}

			// A bundled request falls back to the on-path shell when the packaged executable is
			// missing.
			if (kind == MongoDriverKind.BUNDLED && !isBundledAvailable()) {
				kind = MongoDriverKind.ON_PATH;
			}

			ShellVersion version = new MongoSettings(Settings.getInstance()).getConfiguredShellVersion();
			if (loadExeFilter) {
				version = ShellVersion.fromPropertyString(matcher.group(3));
			}

			// Bundled shells keep only V50 or VSH. Example: "mongo:bundled:version 4.4|" read with
			// loadExeFilter gives V44, which becomes DEFAULT.
			if (kind == MongoDriverKind.BUNDLED && version != ShellVersion.V50 && version != ShellVersion.VSH) {
				version = ShellVersion.DEFAULT;
			}

			String scriptPath = matcher.group(4);

			// Only user-specified shells use the stored path. The first group, the type name, is
			// never checked.
			switch (kind) {
			case BUNDLED:
				return bundledShell(version);
			case USER_SPECIFIED:
				return userSpecifiedShell(scriptPath);
			case ON_PATH:
			default:
				return onPathShell();
			}
		}

		return null;
	}


}
