/*
 * Shell choice backed by a path the user entered. Resolution trims the path, checks that the file
 * exists and returns it, turning any other error into a ShellException.
 */
package t3.utils.shell;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;

/**
 * Describes a custom connection type that is specified by the user.
 */
public class UserSpecifiedShell extends ConnectionType {

	protected final String executablePath;

	protected UserSpecifiedShell(String executablePath) {
		super(MongoDriverKind.USER_SPECIFIED, ShellVersion.AUTO);

		this.executablePath = executablePath;
	}

	@Override
	public String getPath() {
		// Returns the stored path untrimmed, while resolveExecutable works on the trimmed form.
		return executablePath;
	}

	@Override
	public String resolveExecutable() throws ShellException {
		String exePath = Strings.nullToEmpty(executablePath).trim();
		// A null or blank path fails before the file system is touched.
		if (exePath.isEmpty()) {
			throw new ShellException(kind, "No valid shell executable has been defined.");
		}

		try {
			File executableFile = new File(exePath);
			if (!executableFile.exists()) {
				throw new ShellException(kind, exePath, "The executable cannot be found.");
			}

			return exePath;
		} catch (ShellException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ShellException(kind, exePath, "The executable cannot be found: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean equals(Object o) {
		// super.equals returns false unless o has exactly the same class, so the cast can't fail.
		if (!super.equals(o)) return false;

		UserSpecifiedShell that = (UserSpecifiedShell) o;
		return Objects.equals(executablePath, that.executablePath);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Adds 31 times the path's hash to the base hash, or nothing when the path is null, so
		// equal objects still hash equally.
		result = result + (executablePath != null ? 31 * executablePath.hashCode() : 0);
		return result;
	}

	@Override
	public String getDisplayName() {
		return "User Specified";
	}
}
