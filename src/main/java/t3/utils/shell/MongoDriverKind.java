package t3.utils.shell;

import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Describes where the `mongo` executable used to run MongoDB operations comes from.
 */
public enum MongoDriverKind {
	/**
	 * Mongo shell bundled with the application.
	 */
	BUNDLED("bundled"),

	/**
	 * Mongo shell that is expected to be on the system's path.
	 */
	ON_PATH("on_path"),

	/**
	 * Mongo shell that has been specified by the user.
	 */
	USER_SPECIFIED("user_specified");

	/**
	 * Written to properties files. Renaming a key stops stored settings from resolving to this
	 * kind.
	 */
	private final String propertiesKey;

	MongoDriverKind(String propertiesKey) {
		this.propertiesKey = Objects.requireNonNull(propertiesKey);
	}

	/**
	 * Gets the key used to store this item in properties files.
	 */
	public String getPropertiesKey() {
		return propertiesKey;
	}

	/**
	 * Gets a connection type from the given properties key or returns `null`.
	 */
	public static MongoDriverKind fromPropertiesKey(String key) {
		// Null or empty keys give null. Matching is exact and case-sensitive.
		if (!Strings.isNullOrEmpty(key)) {
			for (MongoDriverKind kind : MongoDriverKind.values()) {
				if (kind.propertiesKey.equals(key)) {
					return kind;
				}
			}
		}

		return null;
	}
}
