package t3.utils.shell;

import t3.utils.ConnectionListener;

/**
 * Describes a `mongo` executable that's expected to be on the system's path and thus accessible without specifying a
 * path.
 */
public class OnPathShell extends ConnectionType {

	public OnPathShell() {
		super(MongoDriverKind.ON_PATH, ShellVersion.AUTO);
	}

	@Override
	public String getPath() {
		// Empty, so this type's cache key ends with "|".
		return "";
	}

	@Override
	public String resolveExecutable() throws ShellException {
		// Looked up by the type name "mongo". An empty result means it was not found.
		String exe = ConnectionListener.findOnPath(getTypeName());
		if (!exe.isEmpty()) {
			return exe;
		}

		throw new ShellException(getKind(), exe, "The executable cannot be found.");
	}

	@Override
	public String getDisplayName() {
		return "On Path";
	}
}
