/*
 * Opens a connection for one config on the thread that runs the task. It then posts the outcome to
 * the listener through the display's async queue, so the old connection is paired with the new
 * one, or with null when a ConnectionException occurred.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Connects a config on a worker thread and hands the result to the listener on the UI thread.
 */
class ConnectTask implements Runnable {
    private final ConnectionManager manager;
    private final Shell shell;
    private final ConnectionConfig config;
    private final ConnectionListener listener;
    private final ActiveConnection old;

    ConnectTask(ConnectionManager manager, Shell shell, ConnectionConfig config, ConnectionListener listener, ActiveConnection old) {
        this.manager = manager;
        this.shell = shell;
        this.config = config;
        this.listener = listener;
        this.old = old;
    }

    @Override
    public void run() {
        // The result stays null when openConnection throws a ConnectionException, and the listener
        // still gets called with that null.
        ActiveConnection result = null;
        try {
            result = manager.openConnection(config);
            result.markActive();
        } catch (ConnectionException e) {
            Logger.warn(e, "Could not connect to {0}", config.getName());
            final String message = e.getMessage();
            // The error dialog has no parent when the shell was disposed while the connect was
            // running.
            Display.getDefault().asyncExec(() -> t3.utils.gui.dialogs.MessageDialogs.showError(shell.isDisposed() ? null : shell, "Connection failed", message));
        }
        final ActiveConnection connection = result;
        Display.getDefault().asyncExec(() -> listener.connectionRefreshed(old, connection));
    }
}
