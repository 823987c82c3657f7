/*
 * Runs a dump or a restore of one database for a connection on a background thread, and shows the
 * tool's output while it arrives. okPressed reads the folder and starts run on a named thread. run
 * builds the executor and the arguments, and keeps the ToolSession in the volatile session field
 * so that cancelPressed on the display thread can stop it. Each output line goes to a parser that
 * calls back the listener methods here, and they all end in append or progress. Both hand their
 * widget updates to the display thread, because the callbacks come from the worker thread.
 */
package app.cyretor;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.connman.ActiveConnection;
import t3.utils.ErrorText;
import t3.utils.NamedThread;
import t3.utils.ToolArg;
import t3.utils.docsview.LogLevel;
import t3.utils.executable.Tool;
import t3.utils.settings.Settings;
import t3.utils.settings.ShellSettings;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Dumps a database of a connection to a folder with the dump tool (mongodump), or restores it from
 * there with the restore tool (mongorestore), showing the tool's progress and messages. The tools
 * are the ones chosen in the preferences.
 */
public class DumpRestoreDialog extends Dialog implements DumpOutputListener, MessageListener {
    private final ActiveConnection connection;
    private final String database;
    /**
     * True for a restore, false for a dump; it picks the labels, the tool, its arguments and the
     * line parser.
     */
    private final boolean restore;
    Text folderText;
    ProgressBar progressBar;
    Label statusLabel;
    Text logText;
    /**
     * Written by the worker thread in run and read by cancelPressed on the display thread, hence
     * volatile; it is null until the first run creates a session.
     */
    private volatile ToolSession session;

    public DumpRestoreDialog(Shell parent, ActiveConnection connection, String database, boolean restore) {
        super(parent);
        this.connection = connection;
        this.database = database;
        this.restore = restore;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // The title is, for example, "Restore sales" for a restore of the database "sales".
        shell.setText((restore ? "Restore " : "Dump ") + database);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().numColumns(3).margins(10, 10, 10, 10).build());
        new Label(area, SWT.NONE).setText(restore ? "From folder:" : "To folder:");
        folderText = new Text(area, SWT.BORDER);
        // The default folder is "dump" under the user's home directory.
        folderText.setText(Paths.get(System.getProperty("user.home"), "dump").toString());
        folderText.setLayoutData(GridDataBuilder.create().grab(true, false).hint(350, SWT.DEFAULT).build());
        Button browse = new Button(area, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, event -> {
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            dialog.setFilterPath(folderText.getText());
            // DirectoryDialog.open returns null when the user cancels, so the text then stays
            // unchanged.
            Optional.ofNullable(dialog.open()).ifPresent(folderText::setText);
        });
        progressBar = new ProgressBar(area, SWT.HORIZONTAL);
        // A maximum of 1000 gives the bar tenths of a percent; progress scales done/total into
        // this range.
        progressBar.setMaximum(1000);
        progressBar.setLayoutData(GridDataBuilder.create().grab(true, false).span(3, 1).build());
        statusLabel = new Label(area, SWT.NONE);
        statusLabel.setLayoutData(GridDataBuilder.create().grab(true, false).span(3, 1).build());
        logText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        logText.setLayoutData(GridDataBuilder.create().grab(true, true).span(3, 1).hint(500, 200).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Close uses the cancel id, so pressing it goes through cancelPressed, which stops a
        // running tool.
        createButton(parent, IDialogConstants.OK_ID, restore ? "Restore" : "Dump", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    /**
     * Starts the tool; the dialog stays open to show its output.
     */
    @Override
    protected void okPressed() {
        // Disabling the button prevents a second run while one is going; run enables it again when
        // the tool ends.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        logText.setText("");
        progressBar.setSelection(0);
        statusLabel.setText(restore ? "Restoring..." : "Dumping...");
        // The folder is read here on the display thread, because the worker thread may not touch
        // the widgets.
        String folder = folderText.getText().trim();
        new NamedThread(() -> run(folder), "DumpRestoreDialog::" + database).start();
    }

    @Override
    protected void cancelPressed() {
        // A local copy of the volatile field, so that the null check and the call use the same
        // session.
        ToolSession running = session;
        if (running != null) {
            running.cancel();
        }
        // JFace closes the dialog here; updates posted later by the worker go through
        // runAsyncIfNotDisposed.
        super.cancelPressed();
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window from its title bar also stops the tool, the same as the Close button.
        cancelPressed();
    }

    private void run(String folder) {
        String result;
        try {
            ShellSettings tools = new ShellSettings(Settings.getInstance());
            ShellToolExecutor executor;
            List<ToolArg> arguments;
            if (restore) {
                // A restore uses the mongorestore tool from the settings. --nsInclude with
                // "sales.*" limits it to the namespaces of the database "sales", and --dir names
                // the folder to read.
                Tool tool = tools.getTool("mongorestore");
                executor = ShellToolExecutor.create(tool.resolveExecutable(), tool.getVersionString());
                arguments = List.of(executor.createArg("--nsInclude", database + ".*"), executor.createArg("--dir", folder));
            } else {
                // A dump gets its executor for the connection's config, and passes --db and --out.
                executor = ShellToolExecutor.forContext(connection.getConfig(), tools);
                arguments = List.of(executor.createArg("--db", database), executor.createArg("--out", folder));
            }
            // The session is stored before it runs, so that a cancel during the run can reach it.
            session = executor.createSession(connection.getConfig());
            // This callback runs on the worker thread once for each output line; the parser calls
            // back the listener methods below.
            int exitCode = session.run(arguments, line -> {
                if (restore) {
                    ShellToolExecutor.parseRestoreLine(line, this);
                } else {
                    ShellToolExecutor.parseLine(line, this);
                }
            });
            // A non-zero exit shows, for example, "The tool stopped with exit code 1."
            result = exitCode == 0 ? "Finished." : "The tool stopped with exit code " + exitCode + ".";
        } catch (Exception e) {
            Logger.warn(e, "Could not run the tool for {0}", database);
            result = "Failed: " + ErrorText.describe(e);
        }
        // An effectively final copy, so the lambda can capture it.
        String status = result;
        FutureUtils.runAsyncIfNotDisposed(statusLabel, () -> {
            statusLabel.setText(status);
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        });
    }

    private void append(String message) {
        FutureUtils.runAsyncIfNotDisposed(logText, () -> logText.append(message + "\n"));
    }

    private void progress(String db, String collection, long done, long total) {
        FutureUtils.runAsyncIfNotDisposed(progressBar, () -> {
            // The arithmetic is in long before the cast, so done times 1000 does not overflow. For
            // example, 250 of 1000 gives 250*1000/1000 = 250, which is a quarter of the bar. A
            // total of 0 or less leaves the bar empty.
            progressBar.setSelection(total > 0 ? (int) (done * progressBar.getMaximum() / total) : 0);
            // Shows, for example, "sales.orders: 250 of 1000".
            statusLabel.setText(String.format("%s.%s: %d of %d", db, collection, done, total));
        });
    }

    @Override
    public void onFileWritten(String db, String collection, String message, Optional<String> path) {
        append(message);
    }

    @Override
    public void onProgress(String db, String collection, long done, long total) {
        progress(db, collection, done, total);
    }

    @Override
    public void onError(String error) {
        logError(error);
    }

    @Override
    public void onDumpSummary(String db, String collection, String message, long numOfDocs) {
        append(message);
    }

    @Override
    public void onUnrecognized(String message) {
        // The line is trimmed before it is logged.
        append(message.trim());
    }

    @Override
    public void onUsersRoles(String db) {
        append("dumping users and roles for " + db);
    }

    @Override
    public void onDocCount(String db, String collection, long numberOfDocument) {
        append(String.format("%s.%s: %d documents", db, collection, numberOfDocument));
    }

    @Override
    public void onDone(String db, String collection, long done) {
        // Passing done as the total fills the bar completely, unless done is 0, which leaves it
        // empty.
        progress(db, collection, done, done);
    }

    @Override
    public void logMessage(String db, String collectionName, String message, LogLevel logLevel) {
        log(message, logLevel);
    }

    @Override
    public void logProgress(String db, String collectionName, long current, long total) {
        progress(db, collectionName, current, total);
    }

    @Override
    public void logError(String message) {
        // Errors are marked with an "Error: " prefix in the log.
        append("Error: " + message);
    }

    @Override
    public void logFile(String db, String collection, String message, String filepath, String detail) {
        append(message);
    }

    @Override
    public void log(String message, LogLevel logLevel) {
        // Only WARNING gets a prefix; messages at any other level are logged as they are.
        append(logLevel == LogLevel.WARNING ? "Warning: " + message : message);
    }
}
