/*
 * Wraps a started OS process. A named thread waits for the process to exit and then runs each
 * registered termination listener. terminationListeners is guarded by its own lock, so a listener
 * added while the process is alive runs in that dispatch, and one added after exit runs on a new
 * thread. Either way it runs once.
 */
package app.cyretor;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;

public class ToolProcess {
    private final CyreTorExecutor tool;
    protected final List<Runnable> terminationListeners = new ArrayList<>();
    protected final List<String> command;
    protected final Process process;
    private final NamedThread terminationThread;

    ToolProcess(CyreTorExecutor tool, ProcessBuilder builder) throws ToolException {
        this.tool = tool;
        try {
            // An IOException on start becomes a ToolException that names the executable path.
            this.process = builder.start();
        } catch (IOException e) {
            throw new ToolException("Error starting " + getToolPath()
                + ": " + e.getMessage(), e);
        }
        this.command = ImmutableList.copyOf(builder.command());

        // The thread name ends with the command's first element, which is "arch" when the ARM
        // macOS prefix is used.
        terminationThread = new NamedThread(this::awaitTermination, getClass().getSimpleName() + "::terminationListener:" + command.get(0));
        terminationThread.start();

        Logger.debug("Started mongo tool:\n{0}\n", String.join("\n\t", builder.command()));
    }

    public void terminate() {
        // Plain destroy; killForcibly uses destroyForcibly instead.
        this.process.destroy();
    }

    public boolean isRunning() {
        return process.isAlive();
    }

    public void addTerminationListener(Runnable listener) {
        synchronized (terminationListeners) {
            if (process.isAlive()) {
                terminationListeners.add(listener);
            } else {
                new NamedThread(listener, "::terminationListener_alreadyDead").start();
            }
        }
    }

    private void awaitTermination() {
        // An interrupt while waiting is swallowed and the wait is retried, so the listeners run
        // only after a real exit.
        while (true) {
            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException e) {
                // Ignore
                continue;
            }
            Logger.debug("Process {0} with exit code {1}", command, code);
            // The lock is held while listeners run, so addTerminationListener blocks until
            // dispatch ends. Each listener's exception is logged so the remaining listeners still
            // run.
            synchronized (terminationListeners) {
                terminationListeners.forEach(r -> {
                    try {
                        r.run();
                    } catch (Exception e) {
                        Logger.warn(e);
                    }
                });
            }
            break;
        }
    }

    public InputStream getInputStream() {
        return process.getInputStream();
    }

    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    public InputStream getErrorStream() {
        return process.getErrorStream();
    }

    /**
     * Returns the immutable copy taken when the process started.
     */
    public List getCommand() {
        return this.command;
    }

    public void killForcibly() {
        process.destroyForcibly();
    }

    public Path getToolPath() {
        return tool.getExecutablePath();
    }
     
}
