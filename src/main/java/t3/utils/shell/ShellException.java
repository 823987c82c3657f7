/*
 * Exception for shell resolution failures that carries the driver kind and the executable
 * involved; the executable is stored trimmed, and as empty when null.
 */
package t3.utils.shell;

import com.google.common.base.Strings;

public class ShellException extends Exception {

	private final MongoDriverKind kind;
	private final String executable;

	/**
	 * Used when no executable is known; the stored executable is then empty.
	 */
	public ShellException(MongoDriverKind kind, String message) {
		this(kind, null, message);
	}

	public ShellException(MongoDriverKind kind, String executable, String message) {
		super(message);

		this.kind = kind;
		this.executable = Strings.nullToEmpty(executable).trim();
	}

	public ShellException(MongoDriverKind kind, String executable, String message, Throwable cause) {
		super(message, cause);

		this.kind = kind;
		this.executable = Strings.nullToEmpty(executable).trim();
	}

	public MongoDriverKind getKind() {
		return kind;
	}

	public String getExecutable() {
		return executable;
	}
}
