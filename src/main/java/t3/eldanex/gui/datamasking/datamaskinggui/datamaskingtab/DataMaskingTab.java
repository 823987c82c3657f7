/*
 * Shows a collection's top-level fields as an ordered list of masking items, lets the user move
 * the selected one up, undo and redo, and logs below. open builds the tab, adds it to the main
 * window's tab folder and starts a thread that samples documents; that thread hands the fields
 * back through runAsyncIfNotDisposed, where the session's items are filled and the list drawn. The
 * session is the shared state: the list widget mirrors its item order, a selection writes back to
 * it, and each button runs its action, then showItems and view.flush, so list and log follow every
 * change.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import app.utils.connman.ConnectionEnvironment;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions.ActionHandler;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions.MoveUpCommand;
import t3.utils.NamedThread;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The data masking tab of a collection: the fields seen in its documents in masking order, the
 * actions that reorder them with undo and redo, and the log of what was done.
 */
public class DataMaskingTab extends Composite implements UiExecutor, MaskingTabHost, LogHost {
    /**
     * How many documents are read to find the collection's fields.
     */
    static final int SAMPLE_SIZE = 100;

    private final MaskingSession session;
    private final MaskingTabView view;
    /**
     * Showing row i means showing session item i, because showItems rebuilds the widget from the
     * items in order after each change made here; the selection listener relies on this to map an
     * index back to an item.
     */
    final List fieldList;
    final ActionHandler moveUpCommand;

    private DataMaskingTab(Composite parent, String namespace) {
        super(parent, SWT.NONE);
        session = new MaskingSession(namespace);
        setLayout(LayoutBuilder.create().build());
        new Label(this, SWT.NONE).setText("Masking order of the fields of " + namespace);
        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        Composite top = new Composite(sash, SWT.NONE);
        top.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        fieldList = new List(top, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        fieldList.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        // A selection index of -1, nothing selected, is stored as null so getSelectedItem reports
        // no selection.
        fieldList.addListener(SWT.Selection, event -> session.setSelectedItem(
                fieldList.getSelectionIndex() < 0 ? null : session.getItems().get(fieldList.getSelectionIndex())));
        Composite buttons = new Composite(top, SWT.NONE);
        buttons.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        buttons.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).build());
        // The command gets the tab itself, which serves as its UiExecutor, MaskingTabHost and
        // LogHost.
        moveUpCommand = MoveUpCommand.create(this);
        addButton(buttons, "Move Up", moveUpCommand::moveUp);
        addButton(buttons, "Undo", moveUpCommand::undo);
        addButton(buttons, "Redo", moveUpCommand::redo);
        view = new MaskingTabView(sash);
        // The list and buttons get two thirds of the height, the log one third.
        sash.setWeights(2, 1);
    }

    /**
     * Opens the tab of the collection in the main window and reads its fields in the background.
     */
    public static DataMaskingTab open(ConnectionEnvironment connection, String database, String collection) {
        DataMaskingTab tab = new DataMaskingTab(GuiController.getInstance().getTabFolder(), database + "." + collection);
        GuiController.getInstance().openTab(tab, "Data Masking: " + collection);
        // Reading runs off the UI thread, so the tab is returned and shown with an empty list that
        // fills once the sample has been read.
        new NamedThread(() -> tab.readFields(connection, database, collection), "Data masking fields " + collection).start();
        return tab;
    }

    private void addButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(GridDataBuilder.create().build());
        // Redrawing after the action puts the selection on the item's new index, and flushing
        // writes any log lines added meanwhile.
        button.addListener(SWT.Selection, event -> {
            action.run();
            showItems();
            view.flush();
        });
    }

    /**
     * The top-level fields of the first documents, in the order first seen.
     */
    private void readFields(ConnectionEnvironment connection, String database, String collection) {
        // LinkedHashMap keeps first-seen order and putIfAbsent keeps the first value, which
        // decides the type shown; e.g. documents {a: 1, b: "x"} and {b: 2, c: true} yield a
        // (int32), b (string), c (boolean).
        Map<String, BsonElement> fields = new LinkedHashMap<>();
        try (MongoCursor<BsonDocument> cursor = connection.getDatabase(database).getCollection(collection, BsonDocument.class)
                .find().limit(SAMPLE_SIZE).iterator()) {
            while (cursor.hasNext()) {
                cursor.next().forEach((name, value) -> fields.putIfAbsent(name, new BsonElement(name, value)));
            }
        } catch (RuntimeException e) {
            Logger.error(e, "Could not read the fields of {0}", session.getNamespace());
            FutureUtils.runAsyncIfNotDisposed(this, () -> {
                view.getLogContext().getPrimaryLog().logError("Could not read the fields: " + e.getMessage());
                view.flush();
            });
            return;
        }
        FutureUtils.runAsyncIfNotDisposed(this, () -> {
            // Items are added inside this runnable, not on the reader thread, so the session is
            // filled on the same thread whose list and button events read and reorder it.
            fields.values().forEach(field -> session.getItems().add(new MaskingItem(field)));
            view.getLogContext().getPrimaryLog().logInfo(fields.size() + " fields found in " + session.getNamespace());
            showItems();
            view.flush();
        });
    }

    /**
     * Shows the items in their order, with the selected one still selected.
     */
    void showItems() {
        fieldList.removeAll();
        for (MaskingItem item : session.getItems()) {
            // Each row reads like "age  (int32)": the name, two spaces and the lower-cased BSON
            // type of the sampled value.
            fieldList.add(item.getTarget().getName() + "  (" + item.getTarget().getValue().getBsonType().name().toLowerCase() + ")");
        }
        // indexOf gives -1 for no selection (null) or for an item not in the list, and the list
        // then stays unselected.
        int selected = session.getItems().indexOf(session.getSelectedItem());
        if (selected >= 0) {
            fieldList.select(selected);
        }
    }

    @Override
    public void execute(Runnable runnable) {
        // runAndWait lets the caller continue only after the runnable has run, as UiExecutor
        // requires.
        FutureUtils.runAndWait(runnable);
    }

    @Override
    public MaskingSession getSession() {
        return session;
    }

    @Override
    public MaskingTabView getTabView() {
        return view;
    }
}
