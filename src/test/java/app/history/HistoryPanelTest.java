package app.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.eldanex.gui.tree.Node;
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
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            MongoCollection<Document> items = client.getDatabase("shop").getCollection("items");
            items.insertMany(List.of(new Document("_id", 1).append("name", "pen"), new Document("_id", 2).append("name", "ink")));
            ConnectionConfig config = new ConnectionConfig();
            config.setId(UUID.randomUUID());
            config.setName("local");
            ActiveConnection connection = new ActiveConnection(config, client, null, null, false);
            connection.setDatabases(Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                ConnectionTree tree = controller.getTree();
                tree.addConnection(connection);
                Node database = (Node) tree.getViewer().getTree().getItem(0).getItem(0).getData();
                tree.getViewer().setSelection(new StructuredSelection(database.getChildren().get(0)));
                Menu menu = tree.getViewer().getTree().getMenu();
                menu.notifyListeners(SWT.Show, new Event());
                MenuItem history = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("History...")).findFirst().orElseThrow();
                history.notifyListeners(SWT.Selection, new Event());

                CTabItem tab = controller.getTabFolder().getSelection();
                assertEquals("History: items", tab.getText());
                HistoryPanel panel = (HistoryPanel) tab.getControl();
                Control[] parts = panel.getChildren();
                Label summary = (Label) parts[0];
                Control[] buttons = ((org.eclipse.swt.widgets.Composite) parts[1]).getChildren();
                Table entries = (Table) parts[2];
                Table results = (Table) parts[3];
                waitFor(() -> summary.getText().endsWith("0 entries"));

                press(buttons, HistoryPanel.SAVE);
                waitFor(() -> entries.getItemCount() == 1);
                assertEquals("2", entries.getItem(0).getText(2));

                items.updateOne(Filters.eq("_id", 1), Updates.set("name", "quill"));
                items.deleteOne(Filters.eq("_id", 2));
                items.insertOne(new Document("_id", 3).append("name", "nib"));
                press(buttons, CompareWith.LATEST.toString());
                waitFor(() -> results.getItemCount() == 3);
                assertEquals("1 Different name", row(results, 0));
                assertEquals("2 Only in source ", row(results, 1));
                assertEquals("3 Only in target ", row(results, 2));
                assertEquals("Compare with Latest (entry 1): 3 documents, {Different=1, Only in source=1, Only in target=1}",
                        summary.getText());
            });
        }
    }

    private static void press(Control[] buttons, String text) {
        Arrays.stream(buttons).filter(b -> ((Button) b).getText().equals(text)).findFirst().orElseThrow()
                .notifyListeners(SWT.Selection, new Event());
    }

    private static String row(Table table, int index) {
        return table.getItem(index).getText(0) + " " + table.getItem(index).getText(1) + " " + table.getItem(index).getText(2);
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!Display.getDefault().readAndDispatch()) {
                Display.getDefault().sleep();
            }
        }
    }
}
