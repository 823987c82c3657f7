package t3.utils.shell;

import com.google.common.base.Strings;

public enum ShellVersion {
	AUTO("Autodetect version", "Auto-detect", "AUTO"),
	VSH("sh-2.4.2", "2.4.2"),
	V50("5.0.x", "version 5.0"),
	V44("4.4.x", "version 4.4"),
	V42("4.2.x", "version 4.2"),
	V40("4.0.x", "version 4.0"),
	V36("3.6.x", "version 3.6");

	/**
	 * Used as the fallback for unknown names and for bundled shells other than V50.
	 */
	public static final ShellVersion DEFAULT = VSH;

	private final String userString;

	private final String versionString;

	private final String propertyString;

	/**
	 * The version string is also used as the property string, for example "2.4.2" for VSH.
	 */
	ShellVersion(String userString, String versionString) {
		this(userString, versionString, versionString);
	}

	ShellVersion(String userString, String versionString, String propertyString) {
		this.userString = userString;
		this.versionString = versionString;
		this.propertyString = propertyString;
	}

	public boolean isLegacyShell() {
		// Only VSH starts with "sh", so every other version, AUTO included, counts as legacy.
		return !userString.startsWith("sh");
	}

	public String getUserString() {
		return userString;
	}

	/**
	 * Version string used in the gui.
	 */
	public String getVersionString() {
		return versionString;
	}

	/**
	 * String that used in configuration files.
	 */
	public String getPropertyString() {
		return propertyString;
	}

	public static ShellVersion getFromValueOrDefault(String val) {
		try {
			// Matches the enum constant name, such as "V44", not the user string or the property
			// string.
			return ShellVersion.valueOf(val);
		} catch (IllegalArgumentException ex) {
			org.pmw.tinylog.Logger.info("Unknown shell version '" + val + "'. Using default bundled shell version");
			return DEFAULT;
		}
	}

	public static ShellVersion fromPropertyString(String val) {
		if (Strings.isNullOrEmpty(val)) {
			return AUTO;
		}

		for (ShellVersion v : ShellVersion.values()) {
			// Prefix match in declaration order, skipping AUTO. Example: "2.4.2-x" gives VSH.
			// Anything unmatched gives AUTO.
			if (v != AUTO && val.startsWith(v.getPropertyString())) {
				return v;
			}
		}

		return AUTO;
	}

	/**
	 * <p>Converts a User String (sh-2.4.2, 4.2.x und 5.0.x) into to the corresponding Shell Version</p>
	 *
	 * @param val User String to parse
	 * @return The version or the auto detect value if the version was not found
	 */
	public static ShellVersion fromUserString(String val) {
		if (Strings.isNullOrEmpty(val)) {
			return AUTO;
		}

		for (ShellVersion v : ShellVersion.values()) {
			if (v.getUserString().equals(val)) {
				return v;
			}
		}

		return AUTO;
	}
}
