/*
 * Starts a tool process with host arguments put in front of the caller's arguments.
 * ToolArgsBuilder.buildHostArgs returns those arguments paired with a cleanup Runnable. The
 * cleanup runs when the process terminates, or at once if the start fails.
 */
package app.cyretor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import app.utils.connman.ConnectionConfig;

public abstract class AbstractTool extends CyreTorExecutor {
    protected AbstractTool(String invocationPath, String versionStr) throws ToolException {
        super(invocationPath, versionStr);
    }

    @Override
    public ToolProcess startProcess(ConnectionConfig we, List initArgs) throws ToolException {
        List allArgs = new ArrayList(initArgs.size() + 2);
        Pair<Runnable,List> pair = ToolArgsBuilder.buildHostArgs(this, we, false);
        allArgs.addAll(pair.getSecond());
        allArgs.addAll(initArgs);
        // Cleared only after the cleanup is registered as a termination listener, so every failure
        // before that point runs the cleanup in the finally block.
        boolean needsCleanup = true;
        try {
            ToolProcess process = super.startProcess(we, allArgs);
            process.addTerminationListener(pair.getFirst());
            needsCleanup = false;
            return process;
        } finally {
            if(needsCleanup) {
                pair.getFirst().run();
            }
        }
    }
}
