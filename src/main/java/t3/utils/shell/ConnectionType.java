/*
 * Base class for the shell choices, holding the driver kind and version that every subclass
 * shares. Equality and hashing use the concrete class, kind and version. getCacheKey joins the
 * type name, kind key, version property string and trimmed path into one string.
 */
package t3.utils.shell;

import com.google.common.base.Strings;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes a user selectable connection type for MongoDB operations.
 */
public abstract class ConnectionType {

	private static final String TYPE_NAME = "mongo";

	protected final MongoDriverKind kind;

	private final ShellVersion version;

	@Deprecated
	public static String keyFor(MongoDriverKind kind) {
		return TYPE_NAME + ":" + kind.getPropertiesKey();
	}

	@Deprecated
	public final String getKey() {
		return keyFor(kind);
	}

	protected ConnectionType(MongoDriverKind kind, ShellVersion version) {
		// A null version becomes AUTO, so version is never null after construction.
		this.version = version != null ? version : ShellVersion.AUTO;
		this.kind = kind;
	}

	/**
	 * The base class reports unavailable unless a subclass overrides this.
	 */
	public boolean isAvailable() {
		return false;
	}

	public String getVersionString() {
		return version.getVersionString();
	}

	public ShellVersion getVersion() {
		return version;
	}

	public MongoDriverKind getKind() {
		return kind;
	}

	public abstract String getPath();

	public abstract String resolveExecutable() throws ShellException;

	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public String toString() {
		return getTypeName();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConnectionType that = (ConnectionType) o;

		return kind == that.kind && version == that.version;
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, version);
	}

	public String getCacheKey() {
		// For example, a bundled V44 gives "mongo:bundled:version 4.4|" followed by its install
		// path; a null path adds nothing after the bar.
		String exePath = StringUtils.trimToEmpty(getPath());
		return String.format(
				"%s:%s:%s|%s",
				getTypeName(),
				kind.getPropertiesKey(),
				Strings.nullToEmpty(version.getPropertyString()),
				exePath
		);
	}

	public abstract String getDisplayName();
}
