/*
 * Lists the manager's saved connections through a filter panel, shows the details of the selected
 * one, and offers buttons that change the list through ConnectionManager and then reload it. Every
 * selection change and every action ends in selectionChanged, which decides which buttons are
 * enabled and redraws the details. In CONNECT mode the Connect button gets a ConnectListener, and
 * the package-private methods let code in this package read the chosen connection, lock the dialog
 * while it works, store a discovery result and hand the found connection to the main window's
 * tree. In SELECT mode, Select or a double click closes the dialog, and the chosen connection is
 * then read through getSelectedConfig.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.server.ReplicaSetHost;
import t3.eldanex.gui.GuiController;
import t3.utils.connman.tracking.ConnectionTracker;
import t3.utils.eventbus.EventBus;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The connection manager: the saved connections with their details, the buttons that create,
 * edit, duplicate and delete them, and Connect, which opens the chosen one in the main window's
 * tree. In SELECT mode it only picks a connection.
 */
public class ConnectionDialog extends Dialog {
    /**
     * JFace's own buttonPressed handles only the OK and Cancel ids, so a button with this id acts
     * only through the listeners added to it.
     */
    private static final int CONNECT_ID = IDialogConstants.CLIENT_ID + 1;

    private final ConnectionManager manager;
    private final DialogMode mode;
    /**
     * Holds a selection asked for before the dialog opens; createDialogArea applies it once the
     * table exists.
     */
    private ConnectionConfig selection;
    /**
     * Set by okPressed and left null when the dialog closes without a selected row.
     */
    private ConnectionConfig selectedConfig;
    /**
     * Only stored and returned here, through setDiscoveryResult and getDiscoveryResult.
     */
    private DiscoveryResult discoveryResult;

    /** The connection that Connect reads from the list. */
    ConnectionConfig settings;

    private FilterPanel filter;
    private ConnectionTable table;
    private DetailsComposite details;
    /**
     * Each button's data is a Boolean that says whether it needs a selected row; selectionChanged
     * and setBusy enable the buttons from that flag.
     */
    private final List<Button> actions = new ArrayList<>();

    public ConnectionDialog(Shell shell, ConnectionManager manager) {
        this(shell, manager, DialogMode.CONNECT);
    }

    public ConnectionDialog(Shell shell, ConnectionManager manager, DialogMode mode) {
        super(shell);
        this.manager = manager;
        this.mode = mode;
        // SWT.RESIZE is added to the default style so the list can be made larger.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(mode == DialogMode.SELECT ? "Select Connection" : "Connection Manager");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().numColumns(2).margins(10, 10, 10, 0).build());

        // The panel gets refreshList as its callback, and refreshList reads filter.getFilter()
        // each time it runs.
        filter = new FilterPanel(area, this::refreshList);
        filter.setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, false).build());

        table = new ConnectionTable(area);
        table.setLayoutData(GridDataBuilder.create().grab(true, true).hint(450, 250).build());
        // Each selection change recomputes the enabled buttons and the details.
        table.viewer.addSelectionChangedListener(event -> selectionChanged());
        // A double click picks the row in SELECT mode and opens the editor in the other modes.
        table.viewer.addDoubleClickListener(event -> {
            if (mode == DialogMode.SELECT) {
                okPressed();
            } else {
                editSelected();
            }
        });

        final Composite buttons = new Composite(area, SWT.NONE);
        buttons.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        buttons.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).build());
        // In SELECT mode no action buttons are made, so actions stays empty.
        if (mode != DialogMode.SELECT) {
            // New connections are created under the tracker's root id.
            addAction(buttons, "New...", false, () -> manager.createConfig(ConnectionTracker.getRootId()));
            addAction(buttons, "From URI...", false, this::newFromUri);
            addAction(buttons, "Edit...", true, this::editSelected);
            // Duplicate needs a selection, so it is only enabled while a row is chosen and
            // getSelected is not null here.
            addAction(buttons, "Duplicate", true, () -> manager.insertAfterEntry(table.getSelected().getId()));
            addAction(buttons, "Delete", true, this::deleteSelected);
        }

        details = new DetailsComposite(area, SWT.BORDER);
        // The details panel spans both columns of the area, below the list and the buttons.
        details.setLayout(LayoutBuilder.create().numColumns(2).margins(8, 8, 8, 8).build());
        ((org.eclipse.swt.layout.GridData) details.getLayoutData()).horizontalSpan = 2;

        // Fills the table, applies any selection set before opening, and then computes the button
        // state. getButton still returns null at this point, because JFace builds the button bar
        // after the dialog area.
        refreshList();
        table.select(selection);
        selectionChanged();
        return area;
    }

    /**
     * needsSelection is stored as the button's data. When it is true, the button is disabled while
     * no row is selected.
     */
    private void addAction(Composite parent, String text, boolean needsSelection, Runnable action) {
        final Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(GridDataBuilder.create().build());
        button.setData(needsSelection);
        // After each action the list is reloaded from the manager and the selection state is
        // recomputed, so a created, edited or removed connection shows at once.
        button.addListener(SWT.Selection, event -> {
            action.run();
            refreshList();
            selectionChanged();
        });
        actions.add(button);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (mode == DialogMode.SELECT) {
            createButton(parent, IDialogConstants.OK_ID, "Select", true);
        } else {
            createButton(parent, CONNECT_ID, "Connect", true).addSelectionListener(new ConnectListener(this));
        }
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
        // Runs again now that the buttons exist, so Select or Connect starts enabled only when a
        // row is selected.
        selectionChanged();
    }

    private void refreshList() {
        // The table is null before createDialogArea and disposed after the dialog closes.
        if (table != null && !table.isDisposed()) {
            table.setConnections(manager.getConnections(), filter.getFilter());
        }
    }

    private void selectionChanged() {
        if (table == null || table.isDisposed()) {
            return;
        }
        final ConnectionConfig config = table.getSelected();
        for (Button button : actions) {
            // Example: Delete carries true, so with no row selected the test is !true || false,
            // which is false. New carries false, so it stays enabled.
            button.setEnabled(!Boolean.TRUE.equals(button.getData()) || config != null);
        }
        // The default button follows the same rule: Select or Connect needs a selected row.
        setOkEnabled(config != null);
        // An empty map clears the details panel.
        showDetails(config == null ? Map.of() : config.describe());
    }

    private void showDetails(Map<String, String> lines) {
        // Old labels are disposed first, so the panel holds only the current lines.
        for (Control child : details.getChildren()) {
            child.dispose();
        }
        // Two labels per entry fill the panel's two columns: the name with a colon, then the
        // value, which wraps.
        lines.forEach((label, value) -> {
            new Label(details, SWT.NONE).setText(label + ":");
            final Label text = new Label(details, SWT.WRAP);
            text.setText(value);
            text.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        });
        // Lays out all descendants again because the number of labels changes.
        details.layout(true, true);
    }

    private void newFromUri() {
        final InputDialog input = new InputDialog(getShell(), "New Connection from URI",
                "Connection URI (mongodb:// or mongodb+srv://):", "mongodb://", null);
        // Cancelling the input dialog adds nothing.
        if (input.open() != Window.OK) {
            return;
        }
        try {
            // parseUri returns the new config together with the names of the URI options it did
            // not keep.
            final Pair<ConnectionConfig, List<String>> parsed = manager.parseUri(input.getValue());
            // Dropped options are reported, but the connection is still added along with the raw
            // URI text.
            if (!parsed.getSecond().isEmpty()) {
                MessageDialogs.showInfo(getShell(), "New Connection from URI",
                        "These options of the URI are not kept: " + String.join(", ", parsed.getSecond()));
            }
            manager.addNewConnection(parsed.getFirst(), input.getValue());
        } catch (Exception e) {
            MessageDialogs.showError(getShell(), "Invalid URI", e);
        }
    }

    private void editSelected() {
        final ConnectionConfig config = table.getSelected();
        if (config != null) {
            // The editor is offered every parent that the manager reports as available.
            manager.editConnection(config.getId(), manager.getAvailableParents());
        }
    }

    private void deleteSelected() {
        final ConnectionConfig config = table.getSelected();
        // The connection is removed only after the user confirms; its id is passed as a
        // one-element list.
        if (config != null && MessageDialogs.confirm(getShell(), "Delete Connection", "Delete the connection \"" + config.getName() + "\"?")) {
            manager.removeNodes(List.of(config.getId()));
        }
    }

    /**
     * The folders shown in the list; connections are listed from the root, which has none above
     * it.
     */
    public List<ConnectionConfig> getParents() {
        // Copied into a new list so the caller can change it.
        return new ArrayList<>(manager.getAncestors());
    }

    public void setSelection(ConnectionConfig config) {
        // Kept for createDialogArea when the table does not exist yet, and applied at once when it
        // does.
        selection = config;
        if (table != null && !table.isDisposed()) {
            table.select(config);
        }
    }

    public ConnectionConfig getSelectedConfig() {
        return selectedConfig;
    }

    @Override
    protected void okPressed() {
        // The dialog closes only when a row is selected; otherwise nothing happens and
        // selectedConfig stays null.
        selectedConfig = table.getSelected();
        if (selectedConfig != null) {
            super.okPressed();
        }
    }

    /**
     * While busy, the list and its buttons cannot be used.
     */
    void setBusy(boolean busy) {
        if (table == null || table.isDisposed()) {
            return;
        }
        table.setEnabled(!busy);
        filter.setEnabled(!busy);
        // When not busy, this is the same rule as in selectionChanged; when busy, every action
        // button is disabled.
        actions.forEach(button -> button.setEnabled(!busy && (!Boolean.TRUE.equals(button.getData()) || table.getSelected() != null)));
        // A null cursor puts back the shell's default cursor.
        getShell().setCursor(busy ? getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT) : null);
    }

    void setOkEnabled(boolean enabled) {
        // Which button is the default depends on the mode. getButton returns null before the
        // button bar is built, hence the null check.
        final Button button = getButton(mode == DialogMode.SELECT ? IDialogConstants.OK_ID : CONNECT_ID);
        if (button != null && !button.isDisposed()) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Takes the chosen connection for Connect.
     *
     * @throws IllegalStateException when none is chosen
     */
    void readSettings() {
        // settings is written even when the selection is null, so a failed read clears an earlier
        // choice.
        settings = table.getSelected();
        if (settings == null) {
            throw new IllegalStateException("Choose a connection first.");
        }
    }

    void showError(Exception error) {
        MessageDialogs.showError(getShell(), "Connect", error);
    }

    /**
     * The servers to connect to: those of the chosen connection.
     */
    ConnectionConfig getConnector() {
        return settings;
    }

    void setDiscoveryResult(DiscoveryResult discoveryResult) {
        this.discoveryResult = discoveryResult;
    }

    DiscoveryResult getDiscoveryResult() {
        return discoveryResult;
    }

    /**
     * Shows the servers found, and hands the connection made to the main window's tree.
     */
    void applyDiscoveryResult(DiscoveryResult result) {
        // Copying describe() into a LinkedHashMap lets "Found" be added after the config's own
        // lines in iteration order. settings must already have been set by readSettings.
        final Map<String, String> lines = new java.util.LinkedHashMap<>(settings.describe());
        // The found hosts' toString values, joined with commas.
        lines.put("Found", String.join(", ", result.getHosts().stream().map(ReplicaSetHost::toString).toList()));
        showDetails(lines);

        final ActiveConnection connection = result.takeConnection();
        // When no connection came back or there is no main window, the dialog stays open with the
        // found hosts shown.
        if (connection != null && GuiController.getInstance() != null) {
            EventBus.INSTANCE.logConnected(settings, ConnectionIntent.CONNECT, true);
            GuiController.getInstance().getTree().connectionRefreshed(null, connection);
            // OK is set as the return code before closing, so open() returns OK to its caller.
            setReturnCode(OK);
            close();
        }
    }
}
