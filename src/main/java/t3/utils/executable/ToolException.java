/*
 * Reports a failed tool resolution together with its location and the offending executable path;
 * the path is never null, since null becomes an empty string and surrounding whitespace is
 * trimmed.
 */
package t3.utils.executable;

import com.google.common.base.Strings;

public class ToolException extends Exception {

    private final ToolLocation location;
    private final String executablePath;

    public ToolException(ToolLocation location, String message) {
        // Used when there is no path to report, which leaves executablePath empty.
        this(location, null, message);
    }

    public ToolException(ToolLocation location, String executablePath, String message) {
        super(message);
        this.location = location;
        this.executablePath = Strings.nullToEmpty(executablePath).trim();
    }

    public ToolException(ToolLocation location, String executablePath, String message, Throwable cause) {
        super(message, cause);
        this.location = location;
        this.executablePath = Strings.nullToEmpty(executablePath).trim();
    }

    public ToolLocation getLocation() {
        return this.location;
    }

    public String getExecutablePath() {
        return this.executablePath;
    }

}
