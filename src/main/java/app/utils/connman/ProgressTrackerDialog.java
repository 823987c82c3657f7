/*
 * A modal window that a connecting thread drives through the ProgressTracker methods while the UI
 * thread shows it. Status and outcome sit in volatile fields so both threads can read them, and
 * every widget change is posted to the display thread. finished may come before open. Then open
 * builds the shell and settles the result at once: success returns OK without showing the window,
 * and failure shows the error until the user closes it.
 */
package app.utils.connman;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Shows a connect in progress. It closes with OK when the connect succeeds; when it fails it shows
 * the error until the user closes it, which returns CANCEL.
 */
public class ProgressTrackerDialog extends Window implements ProgressTracker {
    private String title = "Connecting";
    private boolean cancelable = true;
    private ReadOnlyFlags readOnly = ReadOnlyFlags.of(false);
    private CancelCallback cancelCallback;
    private volatile String status = "Connecting...";
    private volatile boolean done;
    private volatile boolean success;
    private Label statusLabel;
    private Button button;

    public ProgressTrackerDialog(Shell parent) {
        super(parent);
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public void setConfig(ConnectionConfig config) {
        title = "Connecting to " + config.getName();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setReadOnly(ReadOnlyFlags readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public ReadOnlyFlags getReadOnly() {
        return readOnly;
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // The title and read-only flag are read when create builds the shell, so setConfig and
        // setReadOnly only take effect if called before open.
        shell.setText(title + (readOnly.isReadOnly() ? " (read-only)" : ""));
    }

    @Override
    protected Control createContents(Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(LayoutBuilder.create().margins(15, 15, 15, 15).spacing(10, 10).build());
        statusLabel = new Label(area, SWT.WRAP);
        statusLabel.setText(status);
        statusLabel.setLayoutData(GridDataBuilder.create().grab(true, true).hint(400, SWT.DEFAULT).build());
        button = new Button(area, SWT.PUSH);
        button.setText("Cancel");
        // When the connect cannot be cancelled, the button stays disabled until a failure turns it
        // into an enabled Close.
        button.setEnabled(cancelable);
        button.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).build());
        button.addListener(SWT.Selection, event -> {
            // The callback is skipped once the connect has finished, so pressing Close after a
            // failure cancels nothing; the return code is CANCEL either way.
            if (!done && cancelCallback != null) {
                cancelCallback.cancelled();
            }
            setReturnCode(CANCEL);
            close();
        });
        return area;
    }

    @Override
    public int open() {
        create();
        // The connect ended before the window opened, so the outcome is settled now instead of
        // opening and waiting.
        if (done) {
            return closeWhenDone();
        }
        return super.open();
    }

    @Override
    public void setStatus(String message) {
        status = message;
        onDisplay(() -> {
            // Updates that arrive after finished, before the widgets exist or after disposal are
            // not shown; status is still stored, so createContents shows the latest text.
            if (!done && statusLabel != null && !statusLabel.isDisposed()) {
                statusLabel.setText(message);
            }
        });
    }

    @Override
    public void finished(boolean success, String error) {
        this.success = success;
        status = success ? "Connected." : "Could not connect: " + error;
        // done is written after success and status, so by volatile ordering any thread that sees
        // done also sees the outcome.
        done = true;
        onDisplay(this::closeWhenDone);
    }

    /**
     * Closes on success; on failure shows the error and lets the user close.
     */
    private int closeWhenDone() {
        final Shell shell = getShell();
        // With no live shell, because the window was never created or is already closed, only the
        // return code is set.
        if (shell == null || shell.isDisposed()) {
            setReturnCode(success ? OK : CANCEL);
            return getReturnCode();
        }
        if (success) {
            setReturnCode(OK);
            close();
        } else {
            setReturnCode(CANCEL);
            statusLabel.setText(status);
            button.setText("Close");
            button.setEnabled(true);
            shell.pack();
            shell.layout(true, true);
            // When finished came before open, the shell exists but was never shown; opening it
            // runs the event loop until the user closes it, and that return code goes to open's
            // caller.
            if (!shell.isVisible()) {
                return super.open();
            }
        }
        return getReturnCode();
    }

    private static void onDisplay(Runnable runnable) {
        // Posting asynchronously keeps the connecting thread from waiting on the UI thread;
        // nothing is posted once the display is disposed.
        final Display display = Display.getDefault();
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }
}
