/*
 * Describes a tool looked up by name on the system search path; its version is always AUTO, and
 * resolution fails with a ToolException when the lookup returns an empty string.
 */
package t3.utils.executable;

import t3.utils.ConnectionListener;

public class OnPathTool extends Tool {


    public OnPathTool(String name) {
        super(name, ToolLocation.ON_PATH, ToolVersion.AUTO);
    }

    @Override
    public String getPath() {
        // Because this is empty, toConfigString writes nothing after the '|' for this tool.
        return ""; //No path can be displayed yet
    }

    @Override
    public String resolveExecutable() throws ToolException {

        String executable = ConnectionListener.findOnPath(name);
        if (executable.isEmpty()) {
            throw new ToolException(getLocation(), executable, "The executable cannot be found.");
        }

        return executable;
    }

    @Override
    public String getDisplayName() {
        return "On Path";
    }

}
