package app.cyretor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import app.utils.connman.ConnectionConfig;
import t3.utils.ToolArg;

/**
 * One run of a tool against a connection: the process is started with the connection's host and
 * sign-in arguments, and its output is handed on line by line.
 */
public class ToolSession {
    private final CyreTorExecutor executor;
    private final ConnectionConfig config;
    /**
     * Set by run on the worker thread and read by cancel from another thread, hence volatile. It
     * is null before run starts.
     */
    private volatile ToolProcess process;

    ToolSession(CyreTorExecutor executor, ConnectionConfig config) {
        this.executor = executor;
        this.config = config;
    }

    /**
     * Runs the tool with the arguments to its end.
     *
     * @param lines takes each line of the tool's output
     * @return the tool's exit code
     */
    public int run(List<ToolArg> arguments, Consumer<String> lines) throws IOException, InterruptedException {
        process = executor.startProcess(config, arguments);
        // All output is read to its end before waiting for the exit, so each line reaches the
        // consumer while the tool is still running.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.accept(line);
            }
        }
        // This blocks until the process ends; an interrupt surfaces as InterruptedException.
        return process.process.waitFor();
    }

    /**
     * Stops the tool if it runs.
     */
    public void cancel() {
        // Before run has started a process, or after the process has ended, this does nothing.
        if (process != null && process.isRunning()) {
            process.terminate();
        }
    }
}
