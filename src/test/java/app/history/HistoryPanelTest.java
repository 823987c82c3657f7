/*
 * Drives the History... action from the connection tree against a collection holding two
 * documents, then checks the panel it opens. Inside MainWindowRun.run it saves a snapshot of the
 * collection, edits the live collection, and compares the live documents with the latest snapshot.
 * It reads the results table and the summary label to check the outcome.
 */
package app.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.pumpUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectCollection;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.ActiveConnection;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.history.storage.sqlite.pool.DatabaseRegistry;

/**
 * Collection > History... in the connection tree: save the collection, change it, compare.
 */
class HistoryPanelTest {

    @AfterAll
    static void closeStores() {
        DatabaseRegistry.closeAll();
    }

    @Test
    void savesTheCollectionAndComparesItsLiveDocumentsWithTheLatestSnapshot(@TempDir Path home) {
        // Set before the window starts, so any code that reads user.home during this test sees the
        // temporary directory.
        System.setProperty("user.home", home.toString());
        // Both resources close when the try ends, client first, after the UI run has returned.
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            MongoCollection<Document> items = client.getDatabase("shop").getCollection("items");
            items.insertMany(List.of(new Document("_id", 1).append("name", "pen"), new Document("_id", 2).append("name", "ink")));
            ActiveConnection connection = connection(client, Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                ConnectionTree tree = controller.getTree();
                tree.addConnection(connection);
                selectCollection(tree);
                choose(tree, "History...");

                CTabItem tab = controller.getTabFolder().getSelection();
                assertEquals("History: items", tab.getText());
                // The panel's children are read by position: summary label, button row, entries
                // table, results table. A different child order breaks these casts.
                HistoryPanel panel = (HistoryPanel) tab.getControl();
                Control[] parts = panel.getChildren();
                Label summary = (Label) parts[0];
                Composite buttons = (Composite) parts[1];
                Table entries = (Table) parts[2];
                Table results = (Table) parts[3];
                // The summary is filled asynchronously, so the UI is pumped for at most 15000 ms
                // until it reports no entries.
                pumpUntil(15000, () -> summary.getText().endsWith("0 entries"));

                click(buttons, HistoryPanel.SAVE);
                pumpUntil(15000, () -> entries.getItemCount() == 1);
                // Column 2 of the new entry holds its document count: two, for pen and ink.
                assertEquals("2", entries.getItem(0).getText(2));

                // After these edits, _id 1 differs in name, _id 2 exists only in the snapshot
                // (source), and _id 3 exists only in the live collection (target).
                items.updateOne(Filters.eq("_id", 1), Updates.set("name", "quill"));
                items.deleteOne(Filters.eq("_id", 2));
                items.insertOne(new Document("_id", 3).append("name", "nib"));
                click(buttons, CompareWith.LATEST.toString());
                pumpUntil(15000, () -> results.getItemCount() == 3);
                assertEquals("1 Different name", row(results, 0));
                assertEquals("2 Only in source ", row(results, 1));
                assertEquals("3 Only in target ", row(results, 2));
                // The summary counts rows per status, three in all, and names the snapshot used as
                // entry 1.
                assertEquals("Compare with Latest (entry 1): 3 documents, {Different=1, Only in source=1, Only in target=1}",
                        summary.getText());
            });
        }
    }

    /**
     * Joins the first three cells of a row with single spaces, so an empty third cell leaves a
     * trailing space.
     */
    private static String row(Table table, int index) {
        return table.getItem(index).getText(0) + " " + table.getItem(index).getText(1) + " " + table.getItem(index).getText(2);
    }
}
