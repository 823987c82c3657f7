/*
 * Wraps an executable path chosen by the user. The path is stored as given and checked for
 * existence only when resolveExecutable runs, which returns it trimmed. Equality and hashing add
 * the path to the name, location and version compared by Tool.
 */
package t3.utils.executable;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;

public class UserSpecifiedTool extends Tool {

    protected final String path;


    protected UserSpecifiedTool(String name, String path) {
        super(name, ToolLocation.USER_SPECIFIED, ToolVersion.AUTO);
        this.path = path; //The path may not lead to an existing file
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String resolveExecutable() throws ToolException {

        // A null or blank path fails at once, with a ToolException that carries no path.
        String executable = Strings.nullToEmpty(path).trim();
        if (executable.isEmpty()) {
            throw new ToolException(location, "No valid tool executable has been defined.");
        }

        try {
            if (!new File(executable).exists()) {
                throw new ToolException(location, executable, "The executable cannot be found.");
            }
        } catch (ToolException te) {
            // Rethrown unchanged so the generic catch below does not wrap it; other failures of
            // the existence check, such as a SecurityException, are wrapped with their cause.
            throw te;
        } catch (Exception e) {
            throw new ToolException(location, executable, "The executable cannot be found: " + e.getMessage(), e);
        }

        return executable;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;

        // The cast holds because Tool.equals already required the same class.
        return Objects.equals(this.path, ((UserSpecifiedTool) o).path);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result += this.path != null ? 31 * this.path.hashCode() : 0;
        return result;
    }

    @Override
    public String getDisplayName() {
        return "User Specified";
    }
}
