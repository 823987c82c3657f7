/*
 * A tab that shows the saved history entries of one collection and the results of comparing its
 * documents with them. Each button passes its work to inBackground, which calls the store off the
 * display thread and hands the value to a show method on the display thread; a failure replaces
 * the summary text. The entries table matches shownEntries row for row, newest first, and compare
 * uses this to turn a table row into its HistoryIndex. The CollectionHistory is created on first
 * use and then reused.
 */
package app.history;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.ActiveConnection;
import secure.store.StoreException;
import t3.comparison.model.result.TaskResult;
import t3.eldanex.gui.GuiController;
import t3.history.index.HistoryIndex;
import t3.utils.ErrorText;
import t3.utils.NamedThread;
import t3.utils.ThrowingSupplier;
import t3.utils.json.JsonWriter;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The history tab of a collection: its saved entries, a button that saves the collection as a
 * new entry, and comparisons of the documents with the history, one row for each record.
 */
public class HistoryPanel extends Composite {
    public static final String SAVE = "Save to History";

    private final ActiveConnection connection;
    private final String database;
    private final String collection;
    private final Label summary;
    private final Table entries;
    private final Table results;
    /**
     * The same order as the rows of the entries table; it is assigned only in showEntries, on the
     * display thread.
     */
    private List<t3.history.storage.model.TaskResult> shownEntries = List.of();
    /**
     * Created on first use by getHistory, which is synchronized because background threads call
     * it.
     */
    private CollectionHistory history;

    private HistoryPanel(Composite parent, ActiveConnection connection, String database, String collection) {
        super(parent, SWT.NONE);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        setLayout(LayoutBuilder.create().build());
        summary = new Label(this, SWT.WRAP);
        summary.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        Composite buttons = new Composite(this, SWT.NONE);
        // Four columns hold the Save button and one button for each of the three CompareWith
        // values in a single row.
        buttons.setLayout(LayoutBuilder.create().numColumns(4).margins(0, 0, 0, 0).build());
        addButton(buttons, SAVE, this::save);
        for (CompareWith with : CompareWith.values()) {
            addButton(buttons, with.toString(), () -> compare(with));
        }
        // The entries table has a fixed scaled height of 150; the results table is given 0, so it
        // fills the rest of the tab.
        entries = createTable(150, "Entry", "Saved", "Documents");
        results = createTable(0, "_id", "Result", "Differing fields");
    }

    /**
     * Opens the history of a collection in a tab of the main window.
     */
    public static HistoryPanel open(ActiveConnection connection, String database, String collection) {
        HistoryPanel panel = new HistoryPanel(GuiController.getInstance().getTabFolder(), connection, database, collection);
        GuiController.getInstance().openTab(panel, "History: " + collection);
        // The existing entries are read in the background when the tab opens.
        panel.inBackground("Reading the history...", () -> panel.getHistory().listEntries(), panel::showEntries);
        return panel;
    }

    private synchronized CollectionHistory getHistory() throws StoreException {
        if (history == null) {
            history = new CollectionHistory(connection, database, collection);
        }
        return history;
    }

    private void save() {
        inBackground("Saving the documents...", () -> {
            // The list is read again after saving, so that the new entry appears at the top.
            getHistory().save();
            return getHistory().listEntries();
        }, this::showEntries);
    }

    /**
     * Compares with the selected entry's revisions; the other comparisons take the latest entry.
     */
    private void compare(CompareWith with) {
        // Only REVISION uses the selection, and no selection (-1) becomes row 0; the other choices
        // always take row 0, the newest entry.
        int selected = with == CompareWith.REVISION ? Math.max(entries.getSelectionIndex(), 0) : 0;
        if (shownEntries.isEmpty()) {
            summary.setText("Save the collection to the history first.");
            return;
        }
        HistoryIndex index = shownEntries.get(selected).getIndex();
        // The entry label is the number in the first column; with 3 entries, the newest row shows
        // "3".
        String entry = entries.getItem(selected).getText(0);
        // The status text reads, for example, "Compare with Latest (entry 3)...".
        inBackground(with + " (entry " + entry + ")...", () -> getHistory().compare(with, index),
                (List<TaskResult> found) -> showResults(with + " (entry " + entry + ")", found));
    }

    private void showEntries(List<t3.history.storage.model.TaskResult> saved) {
        shownEntries = saved;
        entries.removeAll();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < saved.size(); i++) {
            TableItem item = new TableItem(entries, SWT.NONE);
            // Rows are numbered from the oldest, which is 1, so the newest row at the top gets
            // saved.size().
            item.setText(new String[] { Integer.toString(saved.size() - i), format.format(new Date(saved.get(i).getTimestamp())),
                    Integer.toString(saved.get(i).getDocumentCount()) });
        }
        if (!saved.isEmpty()) {
            // Selecting the newest entry makes it the default for a REVISION comparison.
            entries.select(0);
        }
        summary.setText("History of " + database + "." + collection + ": " + saved.size() + " entries");
    }

    private void showResults(String title, List<TaskResult> found) {
        results.removeAll();
        JsonWriter writer = new JsonWriter();
        // A TreeMap keeps the result types sorted, so the summary lists them as {type=count, ...}
        // in a fixed order.
        Map<String, Integer> counts = new TreeMap<>();
        for (TaskResult result : found) {
            TableItem item = new TableItem(results, SWT.NONE);
            item.setText(new String[] { writer.format(result.getRecordId()), result.getType().toString(),
                    String.join(", ", result.getDifferences()) });
            counts.merge(result.getType().toString(), 1, Integer::sum);
        }
        // The summary reads, for example, "Compare with Latest (entry 3): 5 documents, " followed
        // by the counts.
        summary.setText(title + ": " + found.size() + " documents" + (counts.isEmpty() ? "" : ", " + counts));
    }

    /**
     * Runs the work off the display thread and shows its value, or its failure in the summary.
     */
    @SuppressWarnings("unchecked")
    private <T> void inBackground(String message, ThrowingSupplier work, Consumer<T> show) {
        // The message shows at once. On failure, its "..." becomes " failed: " followed by the
        // root cause, so "Saving the documents..." becomes "Saving the documents failed: " and the
        // cause.
        summary.setText(message);
        new NamedThread(() -> {
            try {
                T value = (T) work.get();
                FutureUtils.runAsyncIfNotDisposed(this, () -> show.accept(value));
            } catch (Throwable e) {
                Logger.error(e, "History of {}.{}", database, collection);
                FutureUtils.runAsyncIfNotDisposed(this, () -> summary.setText(
                        message.replace("...", " failed: ") + ErrorText.describe(ExceptionUtils.getRootCause(e))));
            }
        }, "History " + database + "." + collection).start();
    }

    private void addButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, event -> action.run());
    }

    private Table createTable(int height, String... titles) {
        Table table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        // A positive height fixes the table's scaled height; 0 lets the table grow in both
        // directions.
        table.setLayoutData(height > 0 ? GridDataBuilder.create().grab(true, false).hint(SWT.DEFAULT, FutureUtils.scale(height)).build()
                : GridDataBuilder.create().grab(true, true).build());
        for (String title : titles) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(title);
            // The "Differing fields" column is 400 wide and the others 180, both scaled.
            column.setWidth(FutureUtils.scale(title.startsWith("Differing") ? 400 : 180));
        }
        return table;
    }
}
