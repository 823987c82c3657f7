/*
 * A modeless dialog that reads and changes one database's profiling level off the UI thread and
 * pages through its system.profile collection, newest entry first. Each status task runs on its
 * own named thread through runStatusTask. Its ProfilingResult returns to the UI thread in
 * showResult, which stores the permission bits and status, updates the radios, filter box and
 * message strip, and then reloads the operations. Operations are read by ProfilerService into a
 * DocumentViewer, whose onPage callback refreshes the paging buttons. Selecting a row fills the
 * Command and Explain Plan tabs. permissions starts at NO_ACCESS, so reading and changing stay
 * disabled until the first result arrives.
 */
package t3.eldanex.gui.profiler;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ConnectionEnvironment;
import app.utils.document.CommandField;
import app.utils.document.KeyedDocument;
import t3.eldanex.gui.profiler.model.ProfilerException;
import t3.eldanex.gui.profiler.model.ProfilerMessage;
import t3.eldanex.gui.profiler.model.ProfilingStatus;
import t3.eldanex.gui.profiler.support.ProfileField;
import t3.eldanex.gui.profiler.support.ProfilerPermissions;
import t3.utils.ErrorText;
import t3.utils.NamedThread;
import t3.utils.convert.DocumentConverter;
import t3.utils.explain.ui.ExplainPlanView;
import t3.utils.gui.message.style.MessageStyle;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonQueryParser;
import t3.utils.registry.query.FindQuery;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The query profiler of one database: whether profiling is on and with which filter, switching it
 * on (licensed) or off, and the recorded operations page by page with their command, plan and full
 * JSON.
 */
public class ProfilerDialog extends Dialog {
    /**
     * Entries per page; Previous and Next move the start index by this amount.
     */
    static final int PAGE_SIZE = 20;
    static final String PROFILE_COLLECTION = "system.profile";

    private final ConnectionEnvironment connection;
    private final String database;
    private final ProfilerService service = new ProfilerService();
    private final FindQuery query;

    Button enableButton;
    Button disableButton;
    /**
     * Mirrors the Disabled radio. It starts true so that the filter controls stay off before any
     * status is read, and showStatus resets it from every status it shows.
     */
    boolean profilingDisabled = true;
    DocumentViewer operations;
    Text commandText;

    private ProfilerInfoPanel infoPanel;
    private Text filterText;
    private Button applyButton;
    private Button previousButton;
    private Button nextButton;
    private Button refreshButton;
    private Button jsonButton;
    private ExplainPlanView planView;
    /**
     * The status task started last; only this one is interrupted when the dialog area is disposed.
     */
    private TrackedFuture statusTask;
    /**
     * Permission bits from the last successful result. NO_ACCESS has neither the read bit nor the
     * enable bit, so every guarded control stays off at first.
     */
    private byte permissions = ProfilerPermissions.NO_ACCESS;
    /**
     * Last status the server reported; null until the first read succeeds. After a failure it is
     * put back into the controls.
     */
    private ProfilingStatus status;

    public ProfilerDialog(Shell parent, ConnectionEnvironment connection, String database) {
        super(parent);
        this.connection = connection;
        this.database = database;
        // Sorting by ts descending puts the newest operations on the first page.
        query = FindQuery.withConnection(connection, database, PROFILE_COLLECTION).sort(new Document("ts", -1));
        // MODELESS together with setBlockOnOpen(false) makes open() return at once and leaves the
        // parent window usable.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
        setBlockOnOpen(false);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Query Profiler - " + database + " (" + connection.getName() + ")");
        shell.setSize(FutureUtils.scale(900), FutureUtils.scale(680));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().build());
        infoPanel = new ProfilerInfoPanel(area, MessageStyle.INFO);
        infoPanel.setMessage(new StyledString("Reading the profiling level of " + database + "..."));

        Composite settings = new Composite(area, SWT.NONE);
        settings.setLayout(LayoutBuilder.create().numColumns(4).margins(0, 0, 0, 0).build());
        settings.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        Label heading = new Label(settings, SWT.NONE);
        heading.setText("Profiling:");
        // The derived bold font is a new resource, and it is handed to a listener that runs when
        // the label is disposed.
        Font bold = FontDescriptor.createFrom(heading.getFont()).setStyle(SWT.BOLD).createFont(heading.getDisplay());
        heading.setFont(bold);
        heading.addDisposeListener(new ResourceDisposeListener(bold));
        enableButton = new Button(settings, SWT.RADIO);
        enableButton.setText("Enabled");
        enableButton.addSelectionListener(new ProfilerToggleListener(this));
        disableButton = new Button(settings, SWT.RADIO);
        disableButton.setText("Disabled");
        disableButton.addListener(SWT.Selection, event -> {
            // Acts only on a real switch to Disabled: the profilingDisabled check drops repeated
            // selection events once the state is already disabled.
            if (disableButton.getSelection() && !profilingDisabled) {
                profilingDisabled = true;
                updateDisableControls(true);
                // Controls stay locked while the change runs; showResult unlocks them when the
                // server answers or the task fails.
                updateStatusControls(false);
                applySelection();
            }
        });
        // An empty label fills the fourth grid column, so the filter row starts on a new line of
        // the four-column grid.
        new Label(settings, SWT.NONE);
        Label filterLabel = new Label(settings, SWT.NONE);
        filterLabel.setText("Filter:");
        filterText = new Text(settings, SWT.BORDER);
        filterText.setText("{}");
        filterText.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
        applyButton = new Button(settings, SWT.PUSH);
        applyButton.setText("Apply Filter");
        applyButton.addSelectionListener(new ProfilerToggleListener(this));

        Composite bar = new Composite(area, SWT.NONE);
        bar.setLayout(LayoutBuilder.create().numColumns(4).margins(0, 0, 0, 0).build());
        bar.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        refreshButton = addButton(bar, "Refresh", this::loadOperations);
        // This can ask for a negative start; showPage clamps it to 0.
        previousButton = addButton(bar, "< Previous", () -> showPage(operations.getStart() - PAGE_SIZE));
        nextButton = addButton(bar, "Next >", () -> showPage(operations.getStart() + PAGE_SIZE));
        jsonButton = new Button(bar, SWT.PUSH);
        jsonButton.setText("View Full JSON");

        // The page callback is updatePagingControls, so the buttons follow every page and every
        // error.
        operations = new DocumentViewer(area, this::updatePagingControls);
        jsonButton.addSelectionListener(new FullJsonSelectionListener(operations));
        // Every selection change refills the Command and Explain Plan tabs from the selected row.
        operations.getViewer().addSelectionChangedListener(event -> showSelected());

        CTabFolder details = new CTabFolder(area, SWT.BORDER);
        details.setLayoutData(GridDataBuilder.create().grab(true, true).hint(SWT.DEFAULT, FutureUtils.scale(180)).build());
        CTabItem commandItem = new CTabItem(details, SWT.NONE);
        commandItem.setText("Command");
        commandText = new Text(details, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
        commandItem.setControl(commandText);
        CTabItem planItem = new CTabItem(details, SWT.NONE);
        planItem.setText("Explain Plan");
        planView = new ExplainPlanView(details, SWT.NONE);
        planItem.setControl(planView);
        details.setSelection(commandItem);
        details.addSelectionListener(new ExplainPlanSelectionListener(this));

        // Both rows of controls start disabled; the first result enables what the permissions
        // allow.
        updateStatusControls(false);
        updatePagingControls();
        // A status task still running when the dialog goes away is interrupted.
        area.addDisposeListener(event -> {
            if (statusTask != null && !statusTask.isComplete()) {
                statusTask.interrupt();
            }
        });
        // The first task reads the permission bits and the current status in one background run.
        runStatusTask(() -> new ProfilingResult(service.computeRequiredPermissions(connection, database),
                service.getProfilingStatus(connection, database)));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Every button closes the dialog, and Close is the only one created.
        close();
    }

    private static Button addButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, event -> action.run());
        return button;
    }

    /**
     * The controls that only apply while profiling is on are enabled when it is not disabled.
     */
    void updateDisableControls(boolean disabled) {
        // Only the filter box and the Apply button are changed here; the radios are left to
        // updateStatusControls.
        filterText.setEnabled(!disabled);
        applyButton.setEnabled(!disabled);
    }

    /**
     * Enables the controls that change the profiling level; they stay off while a change runs and
     * when the user may not enable the profiler.
     */
    void updateStatusControls(boolean enabled) {
        // Enabling needs both the caller's flag and the enable bit. E.g. permissions 2 (read only)
        // keeps all four controls off even when enabled is true.
        boolean allowed = enabled && ProfilerPermissions.canEnableProfiler(permissions);
        enableButton.setEnabled(allowed);
        disableButton.setEnabled(allowed);
        // The filter controls additionally need profiling to be on.
        applyButton.setEnabled(allowed && !profilingDisabled);
        filterText.setEnabled(allowed && !profilingDisabled);
    }

    /**
     * Sets the profiling level that the buttons show, with the filter of the filter box; the status
     * that the server then reports is shown.
     */
    void applySelection() {
        Document filter;
        try {
            // A blank box sends a null filter; any other text must parse as a JSON filter
            // document.
            filter = StringUtils.isBlank(filterText.getText()) ? null : JsonQueryParser.parseFilter(filterText.getText());
        } catch (JsonParseException e) {
            // Nothing is sent for an invalid filter: the controls return to the last status read
            // and are unlocked again.
            showMessage(MessageStyle.ERROR, new StyledString("The filter is not valid JSON: " + e.getMessage()));
            showStatus(status);
            updateStatusControls(true);
            return;
        }
        boolean enabled = !profilingDisabled;
        // The bits are copied here because the worker thread builds its result from them, and
        // showResult then stores them back unchanged.
        byte current = permissions;
        runStatusTask(() -> new ProfilingResult(current, service.setProfilingLevel(connection, database, filter, enabled)));
    }

    /**
     * Runs work on a new named thread and turns a RuntimeException into an error result. The
     * future therefore always completes normally, and showResult handles both success and failure.
     */
    private void runStatusTask(Supplier<ProfilingResult> work) {
        CompletableFuture<ProfilingResult> future = new CompletableFuture<>();
        NamedThread worker = new NamedThread(() -> {
            try {
                future.complete(work.get());
            } catch (RuntimeException e) {
                future.complete(new ProfilingResult(e));
            }
        }, "Profiler " + database);
        // Replaces the tracked task without stopping an earlier one still running.
        statusTask = new TrackedFuture(future, worker);
        // The result is shown on the UI thread, and only if the shell is not disposed by then.
        future.thenAccept(result -> FutureUtils.runAsyncIfNotDisposed(getShell(), () -> showResult(result)));
        worker.start();
    }

    private void showResult(ProfilingResult result) {
        // On failure, a ProfilerException supplies its own styled message and other errors are
        // described generically. The controls are then reset to the last good status and unlocked,
        // and permissions keep their old value.
        if (result.hasError()) {
            Throwable error = result.getError();
            if (error instanceof ProfilerException) {
                ProfilerMessage message = ((ProfilerException) error).getProfilerMessage();
                showMessage(message.getStyle(), message.getStyledFullMessage());
            } else {
                showMessage(MessageStyle.ERROR, new StyledString("The profiler failed: " + ErrorText.describe(error)));
            }
            showStatus(status);
            updateStatusControls(true);
            return;
        }
        // A successful result carries the permission bits in flags and the status in handle.
        permissions = result.flags;
        status = result.handle;
        showStatus(status);
        StyledString off = service.describeStatus(status);
        // A non-null description from the service is shown in OFF's style; otherwise the message
        // is a summary of the active level built below.
        if (off != null) {
            showMessage(ProfilerMessage.OFF.getStyle(), off);
        } else {
            Document filter = status.getFilter();
            // Level 2 reads "recording all operations". Otherwise a set filter is shown before the
            // slow threshold; e.g. level 1 with no filter and slowMs 100 reads "slower than 100
            // ms".
            showMessage(MessageStyle.INFO, new StyledString("Profiling is on at level " + status.getLevel()
                    + (status.getLevel() == 2 ? ", recording all operations"
                            : filter != null ? " with the filter " + filter.toJson()
                            : ", recording operations slower than " + status.getSlowMs() + " ms")));
        }
        updateStatusControls(true);
        // Every successful read or change of the status reloads the operations from the first
        // page.
        loadOperations();
    }

    /**
     * Sets the buttons and the filter to the status last read; nothing before the first read.
     */
    private void showStatus(ProfilingStatus shown) {
        // With no status read yet, a failure leaves the radios and the filter box as they are.
        if (shown == null) {
            return;
        }
        profilingDisabled = !shown.isEnabled();
        enableButton.setSelection(shown.isEnabled());
        disableButton.setSelection(!shown.isEnabled());
        // A status without a filter leaves the box text as it was instead of clearing it.
        if (shown.getFilter() != null) {
            filterText.setText(shown.getFilter().toJson());
        }
    }

    private void showMessage(MessageStyle style, StyledString message) {
        infoPanel.applyPalette(style);
        infoPanel.setMessage(message);
    }

    /**
     * Reads the first page of recorded operations again, with their number.
     */
    private void loadOperations() {
        // Without the read bit, the permission warning replaces the status message and the table
        // is not reloaded.
        if (!ProfilerPermissions.canReadProfile(permissions)) {
            ProfilerMessage message = ProfilerMessage.NO_PERMISSION;
            showMessage(message.getStyle(), message.getStyledFullMessage());
            return;
        }
        service.loadPagesAsync(connection, query, 1, PAGE_SIZE, operations);
    }

    private void showPage(int start) {
        // Negative starts are clamped to 0; setExecution cancels any page read that is still
        // running. E.g. Next from start 40 asks for 60.
        operations.setExecution(service.fetchNextPage(connection, query, Math.max(0, start), 1, PAGE_SIZE, operations));
        // Refreshes the buttons at once from the page still shown; onPage refreshes them again
        // when the new page arrives.
        updatePagingControls();
    }

    private void updatePagingControls() {
        boolean readable = ProfilerPermissions.canReadProfile(permissions);
        refreshButton.setEnabled(readable);
        // Previous needs entries before this page, Next needs entries after it; e.g. start 40,
        // count 20, total 57 gives 60 < 57 false, so Next is off.
        previousButton.setEnabled(readable && operations.getStart() > 0);
        nextButton.setEnabled(readable && operations.getStart() + operations.getCount() < operations.getTotal());
        // Full JSON only needs a non-empty page, not the read bit.
        jsonButton.setEnabled(operations.getCount() > 0);
    }

    private void showSelected() {
        KeyedDocument selected = operations.getSelectedDocument();
        // No selection clears both tabs.
        if (selected == null) {
            commandText.setText("");
            planView.showPlan(null, null);
            return;
        }
        CommandField command = selected.getChild(ProfileField.GENERATED_COMMAND.getFieldName());
        // The command is the child field added when the page was read; String.valueOf turns a null
        // value into "null".
        commandText.setText(command != null ? String.valueOf(command.getValue()) : "");
        // planSummary and execStats are read from the entry converted to a BSON Document; either
        // is null when the entry lacks it.
        Document entry = DocumentConverter.toDocument(selected);
        planView.showPlan(entry.getString(ProfileField.PLAN_SUMMARY.getFieldName()), entry.get("execStats", Document.class));
    }
}
