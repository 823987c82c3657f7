/*
 * Provides a tab that edits one script unit, runs it through the active shell on a background
 * thread, and writes the output it shows to a file. open either reuses a stored job for the
 * connection and database or makes a new one, and the constructor lays out the widgets. The
 * constructor then reads the versions in the background so the completion provider can filter its
 * entries. Run, Export and disposal each call keep first, which copies the editor text and the
 * target field into the unit and saves the job. The running process is shared between the run
 * thread and the dispose listener through a volatile field.
 */
package t3.eldanex.gui.intellishell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.cyretor.LegacyToolExecutor;
import app.cyretor.ToolProcess;
import app.utils.connman.ActiveConnection;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.intellishell.job.ScriptJob;
import t3.eldanex.gui.intellishell.job.ScriptJobUnit;
import t3.eldanex.gui.intellishell.job.ScriptTarget;
import t3.eldanex.gui.intellishell.job.UnitTabEntry;
import t3.utils.NamedThread;
import t3.utils.ServerEdition;
import t3.utils.connman.version.ServerVersion;
import t3.utils.export.ExportFile;
import t3.utils.export.source.SourceDescriptor;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.shell.ConnectionTypes;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The IntelliShell of a database: a script editor with completions (Ctrl+Space, or after "." and
 * "$"), Run, which runs the script with the shell against the database, and the shell's output.
 * The script and the file that Export writes the output to are kept as a script job.
 */
public class IntelliShellPanel extends Composite {
    private final ActiveConnection connection;
    private final ScriptJobStore store;
    private final ScriptJob job;
    private final ScriptJobUnit unit;
    private final ShellCompletions completions = new ShellCompletions();
    private final Button run;
    private final Text target;
    private final Label status;
    private final StyledText editor;
    private final StyledText output;
    /**
     * Written by the run thread and read by the dispose listener on the UI thread, hence volatile;
     * it is null until the first run and then holds the process started last.
     */
    private volatile ToolProcess process;

    private IntelliShellPanel(Composite parent, ActiveConnection connection, ScriptJobStore store, ScriptJob job) {
        super(parent, SWT.NONE);
        this.connection = connection;
        this.store = store;
        this.job = job;
        // Only the first unit is used. A job without units would fail here, but find skips such
        // jobs and newJob adds one.
        this.unit = job.getUnits().get(0);
        setLayout(LayoutBuilder.create().numColumns(5).build());
        run = new Button(this, SWT.PUSH);
        run.setText("Run");
        Button export = new Button(this, SWT.PUSH);
        export.setText("Export");
        new Label(this, SWT.NONE).setText("Export to:");
        target = new Text(this, SWT.SINGLE | SWT.BORDER);
        target.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // The field starts from the stored target as UnitTabEntry formats it, the same entry type
        // open uses for the tab title.
        target.setText(new UnitTabEntry(0, unit).getTargetPath());
        status = new Label(this, SWT.NONE);
        status.setLayoutData(GridDataBuilder.create().hint(FutureUtils.scale(260), SWT.DEFAULT).align(SWT.FILL, SWT.CENTER).build());

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        // The sash spans all five grid columns and takes the remaining height; the weights give
        // the editor 60 percent of it and the output 40.
        sash.setLayoutData(GridDataBuilder.create().span(5, 1).grab(true, true).build());
        editor = new StyledText(sash, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        editor.setFont(JFaceResources.getTextFont());
        editor.setText(StringUtils.defaultString(unit.getScript()));
        output = new StyledText(sash, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
        output.setFont(JFaceResources.getTextFont());
        sash.setWeights(60, 40);

        // completions reads its version fields on every query, so its defaults (MONGOSH, no
        // version filtering) apply until readVersions has set them.
        new ContentProposalAdapter(editor, new StyledTextContentAdapter(), completions,
                KeyStroke.getInstance(SWT.CTRL, ' '), new char[] { '.', '$' });

        run.addListener(SWT.Selection, event -> run());
        export.addListener(SWT.Selection, event -> export());
        // Whatever path the unit passes to its listeners is shown in the status label.
        unit.addListener(path -> status.setText("Output exported to " + path));
        // On disposal the current script and target are saved, and a shell that is still running
        // is terminated so it does not outlive the tab.
        addDisposeListener(event -> {
            keep();
            if (process != null) {
                process.terminate();
            }
        });
        // Started last, once connection and completions are set, because the thread uses both.
        readVersions();
    }

    /**
     * Opens the IntelliShell of the database (null for the shell's default one) in a tab, with the
     * script kept for it, if any.
     */
    public static IntelliShellPanel open(ActiveConnection connection, String database) {
        ScriptJobStore store = ScriptJobStore.getDefault();
        // The first stored job whose first unit matches the connection id and database is reused;
        // otherwise a new job is made, which is written by the first keep.
        ScriptJob job = store.find(connection.getId(), database).orElseGet(() -> newJob(connection, database));
        GuiController controller = GuiController.getInstance();
        IntelliShellPanel panel = new IntelliShellPanel(controller.getTabFolder(), connection, store, job);
        UnitTabEntry entry = new UnitTabEntry(0, panel.unit);
        CTabItem item = controller.openTab(panel, entry.getTitle());
        item.setToolTipText(panel.unit.describe());
        entry.setTabItem(item);
        return panel;
    }

    private static ScriptJob newJob(ActiveConnection connection, String database) {
        // The random id becomes the store's file name, so each new job gets its own file.
        ScriptJob job = new ScriptJob(UUID.randomUUID());
        ScriptJobUnit unit = ScriptJobUnit.create(null,
                new SourceDescriptor(connection.getId(), connection.getName(), database, null, null, null));
        unit.setUnitNumber(1);
        unit.setScript("");
        // The default export file sits in the user's home directory and is named after the
        // database, or after the connection when the database is null or empty; for example,
        // database "shop" gives "shop-output" plus the unit's file extension.
        unit.setTarget(new ScriptTarget(new ExportFile(Paths.get(System.getProperty("user.home"),
                StringUtils.defaultIfEmpty(database, connection.getName()) + "-output" + unit.getFileExtension()))));
        job.getUnits().add(unit);
        return job;
    }

    /**
     * Runs the script with the shell in the background; its output is shown line by line.
     */
    void run() {
        // keep runs first so that the stored script and the one run are both the current editor
        // text. The script is read here on the UI thread because the background thread must not
        // touch widgets.
        keep();
        String script = unit.getScript();
        output.setText("");
        // Run stays disabled until the thread posts its result, on success or failure, so a panel
        // runs one script at a time.
        run.setEnabled(false);
        status.setText("Running...");
        new NamedThread(() -> {
            String result = "Done";
            try {
                LegacyToolExecutor executor = LegacyToolExecutor.fromLocator(ConnectionTypes.getActiveShell());
                // The process is stored before its output is read, so disposing the panel mid-run
                // can terminate it. A null database makes the connect line skip getSiblingDB.
                process = ScriptRun.start(executor, connection.getConfig(), unit.getSource().getDatabase(), script);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // The loop reads until the shell closes its output. readLine drops the line
                    // break, so it is added back before each line is handed to the UI thread.
                    while ((line = reader.readLine()) != null) {
                        String shown = line + "\n";
                        FutureUtils.runAsyncIfNotDisposed(output, () -> output.append(shown));
                    }
                }
            } catch (Exception e) {
                Logger.warn(e, "The script could not be run");
                // Any failure, including a shell that cannot be located, ends up as status text,
                // and the output received so far stays in place.
                result = "Failed: " + e.getMessage();
            }
            // result is reassigned, so it cannot go into the lambda; done is an effectively final
            // copy.
            String done = result;
            FutureUtils.runAsyncIfNotDisposed(this, () -> {
                status.setText(done);
                run.setEnabled(true);
            });
        }, "IntelliShell run").start();
    }

    /**
     * Writes the output to the job's export file.
     */
    void export() {
        // keep validates and stores the path typed in the field before it is used.
        keep();
        ScriptTarget file = unit.getTarget();
        // keep marks the target invalid when the field is blank or cannot be parsed as a path, and
        // this message names that text.
        if (!file.isValid()) {
            MessageDialogs.showError(getShell(), "Export", "Not a file to export to: " + file.getInvalidPath());
            return;
        }
        try {
            // The text already in the output pane is written and the script is not run again;
            // Files.writeString uses UTF-8 and replaces an existing file.
            Files.writeString(unit.export(Paths.get(unit.getTargetFilePath())), output.getText());
        } catch (IOException | RuntimeException e) {
            status.setText("Export failed");
            MessageDialogs.showError(getShell(), "Export", e);
        }
    }

    /**
     * Stores the script and the export file as they are in the editor and the field.
     */
    private void keep() {
        unit.setScript(editor.getText());
        // After trimming, a field of only spaces becomes "" and is treated like an unparsable
        // path, through the same catch: the old target stays but is flagged invalid and records
        // the text.
        String path = target.getText().trim();
        try {
            if (path.isEmpty()) {
                throw new InvalidPathException(path, "No file given");
            }
            unit.setTarget(new ScriptTarget(new ExportFile(Paths.get(path))));
        } catch (InvalidPathException e) {
            unit.getTarget().setValid(false);
            unit.getTarget().setInvalidPath(path);
        }
        // The job is saved whether or not the path was valid. An I/O failure comes out of here as
        // UncheckedIOException.
        store.save(job);
    }

    /**
     * Reads the server's version and which shell of which version runs the scripts, for the
     * completions.
     */
    private void readVersions() {
        // Both lookups run off the UI thread so that the panel opens without waiting for them.
        new NamedThread(() -> {
            ServerVersion server = null;
            // These defaults (MONGOSH, no versions) stay when a lookup fails. Each lookup has its
            // own try block, so one failure keeps the other's result.
            ServerEdition edition = ServerEdition.MONGOSH;
            ServerVersion shell = null;
            try {
                server = connection.getServerVersion();
            } catch (RuntimeException e) {
                Logger.warn(e, "The server version could not be read");
            }
            try {
                LegacyToolExecutor executor = LegacyToolExecutor.fromLocator(ConnectionTypes.getActiveShell());
                edition = executor.isMongosh() ? ServerEdition.MONGOSH : ServerEdition.MONGO;
                shell = executor.getToolVersion();
            } catch (Exception e) {
                Logger.warn(e, "The shell could not be found");
            }
            // The fields in ShellCompletions are volatile, so completion queries on the UI thread
            // see these values.
            completions.setVersions(server, edition, shell);
        }, "IntelliShell versions").start();
    }

    StyledText getEditor() {
        return editor;
    }

    StyledText getOutput() {
        return output;
    }

    Text getTarget() {
        return target;
    }

    /**
     * Lets the proposal popup work on a StyledText.
     */
    private static final class StyledTextContentAdapter implements IControlContentAdapter {
        @Override
        public String getControlContents(Control control) {
            return ((StyledText) control).getText();
        }

        @Override
        public void setControlContents(Control control, String contents, int cursorPosition) {
            ((StyledText) control).setText(contents);
            ((StyledText) control).setCaretOffset(cursorPosition);
        }

        @Override
        public void insertControlContents(Control control, String contents, int cursorPosition) {
            StyledText text = (StyledText) control;
            // selection.x to selection.y is the selected range, which is empty when nothing is
            // selected. cursorPosition is relative to the inserted text; for example, with the
            // caret at 10 and "find()" inserted with 5, the caret ends at 15.
            Point selection = text.getSelection();
            text.replaceTextRange(selection.x, selection.y - selection.x, contents);
            text.setCaretOffset(selection.x + cursorPosition);
        }

        @Override
        public int getCursorPosition(Control control) {
            return ((StyledText) control).getCaretOffset();
        }

        @Override
        public Rectangle getInsertionBounds(Control control) {
            StyledText text = (StyledText) control;
            Point location = text.getLocationAtOffset(text.getCaretOffset());
            // A one-pixel-wide box one line high at the caret, which the proposal popup is
            // positioned against.
            return new Rectangle(location.x, location.y, 1, text.getLineHeight());
        }

        @Override
        public void setCursorPosition(Control control, int index) {
            ((StyledText) control).setCaretOffset(index);
        }
    }
}
