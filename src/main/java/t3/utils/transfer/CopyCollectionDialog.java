/*
 * Asks for a target connection, database, collection and three copy options, then runs the copy on
 * its own thread while the dialog stays open. okPressed checks the input, builds the task through
 * TransferFactory and wraps the progress callbacks in a CancellableListener. The callbacks come
 * from the copy thread and reach the widgets only through show, which also re-enables Copy once
 * the copy ends. close cancels both the task and the listener if the copy is still running.
 */
package t3.utils.transfer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.GuiController;
import t3.utils.NamedThread;
import t3.utils.export.ExportOptions;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Asks where a collection is copied to and with what, then copies it and shows how far it got.
 */
public class CopyCollectionDialog extends Dialog {
    private final ActiveConnection source;
    private final String database;
    private final String collection;
    private final List<ActiveConnection> targets;
    /**
     * These widgets are created in createDialogArea and are read by okPressed.
     */
    Combo connectionCombo;
    Text databaseText;
    Text collectionText;
    Button dropButton;
    Button indexesButton;
    Button validatorButton;
    Label statusLabel;
    /**
     * Null until Copy is first pressed; each press that passes the checks replaces it.
     */
    private DataTransferTask task;
    private CancellableListener listener;

    CopyCollectionDialog(Shell shell, ActiveConnection source, String database, String collection, List<ActiveConnection> targets) {
        super(shell);
        this.source = source;
        this.database = database;
        this.collection = collection;
        this.targets = targets;
    }

    /**
     * Copies the collection to one of the open connections.
     */
    public static void open(Shell shell, ActiveConnection source, String database, String collection, List<ActiveConnection> targets) {
        new CopyCollectionDialog(shell, source, database, collection, targets).open();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Copy " + database + "." + collection);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().numColumns(2).build());
        new Label(area, SWT.NONE).setText("Target connection:");
        connectionCombo = new Combo(area, SWT.READ_ONLY);
        // The combo is filled in the order of targets, so a combo index is also an index into
        // targets.
        targets.forEach(target -> connectionCombo.add(target.getName()));
        // Preselects the source connection, so by default the copy stays on the same connection.
        connectionCombo.select(targets.indexOf(source));
        connectionCombo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText("Target database:");
        databaseText = new Text(area, SWT.BORDER);
        databaseText.setText(database);
        databaseText.setLayoutData(GridDataBuilder.create().grab(true, false).hint(300, SWT.DEFAULT).build());
        new Label(area, SWT.NONE).setText("Target collection:");
        collectionText = new Text(area, SWT.BORDER);
        collectionText.setText(collection);
        collectionText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        dropButton = checkBox(area, "Drop the target collection first and create it with the source's options", false);
        indexesButton = checkBox(area, "Copy the indexes", true);
        validatorButton = checkBox(area, "Copy the validator", true);
        statusLabel = new Label(area, SWT.WRAP);
        // The label is three lines high and wraps, so longer status and failure messages fit
        // without resizing the dialog.
        statusLabel.setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, false).hint(450, convertHeightInCharsToPixels(3)).build());
        return area;
    }

    private static Button checkBox(Composite parent, String text, boolean selected) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        button.setSelection(selected);
        button.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        return button;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is relabelled "Copy". okPressed is overridden so that it doesn't close the dialog.
        createButton(parent, IDialogConstants.OK_ID, "Copy", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    /**
     * Starts the copy on its own thread; the dialog stays open and shows its progress.
     */
    @Override
    protected void okPressed() {
        ActiveConnection target = targets.get(connectionCombo.getSelectionIndex());
        String targetDatabase = databaseText.getText().trim();
        String targetCollection = collectionText.getText().trim();
        if (StringUtils.isAnyBlank(targetDatabase, targetCollection)) {
            statusLabel.setText("Enter the database and the collection to copy to.");
            return;
        }
        // Compares connections by identity: copying onto the source collection itself is refused,
        // while the same name on another database or connection is allowed.
        if (target == source && targetDatabase.equals(database) && targetCollection.equals(collection)) {
            statusLabel.setText("The target is the collection itself: choose another name, database or connection.");
            return;
        }
        // Stops a second copy from being started while this one runs. show re-enables the button
        // when the copy completes, is aborted or fails.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        task = TransferFactory.create(source, database, collection, target, targetDatabase, targetCollection,
                dropButton.getSelection(), new ExportOptions(), indexesButton.getSelection(), validatorButton.getSelection());
        listener = new CancellableListener(new TransferListener() {
            @Override
            public void onStatus(String status) {
                show(status, false);
            }

            @Override
            public void onProgress(long num, long size) {
                // A negative size means the total is unknown, so only the count is shown, e.g.
                // "Copied 500 documents...".
                show(size < 0 ? "Copied " + num + " documents..." : "Copied " + num + " of " + size + " documents...", false);
            }

            @Override
            public void complete(TransferStatus status) {
                String text = "Copied " + status.getProcessed() + " documents to " + targetDatabase + "." + targetCollection + ".";
                show(StringUtils.isEmpty(status.getMessage()) ? text : text + "\n" + status.getMessage(), true);
                // Refreshes the target connection in the main tree so that the new collection
                // shows there.
                ConnectionManager.getInstance().refresh(target, null, GuiController.getInstance().getTree());
            }

            @Override
            public void aborted(TransferStatus status) {
                show("The copy was cancelled after " + status.getProcessed() + " documents.", true);
            }

            @Override
            public void fail(TransferStatus status, Throwable failure) {
                show("The copy failed: " + failure.getMessage(), true);
            }
        });
        // The callbacks are set before the thread starts, so no event is reported without a
        // listener.
        task.setCallbacks(listener);
        new NamedThread(task, "Copy collection " + database + "." + collection).start();
    }

    private void show(String text, boolean finished) {
        // The update is handed to runAsyncIfNotDisposed with the label, so nothing here touches
        // the widgets from the copy thread.
        FutureUtils.runAsyncIfNotDisposed(statusLabel, () -> {
            statusLabel.setText(text);
            // Lays the area out again so that the wrapped text of a longer message is shown in
            // full.
            statusLabel.getParent().layout(true);
            if (finished) {
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
        });
    }

    /**
     * Closing while the copy runs cancels it and its callbacks.
     */
    @Override
    public boolean close() {
        // task is null if no copy was started. A finished task needs no cancelling.
        if (task != null && !task.isFinished()) {
            task.cancel();
            listener.cancel();
        }
        return super.close();
    }
}
