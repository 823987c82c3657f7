/*
 * Drives the main window against a MongoStandIn server to check what a DataPanel shows when a
 * collection is opened from the connection tree. The test seeds sixty documents in shop.items and
 * an empty shop.none, adds a connection built by TreeDriver, and opens a collection by firing a
 * default selection on the tree. The documents arrive after the tab opens, so each check first
 * waits with pumpUntil until the summary label shows a count. The test then pages forward and
 * opens the empty collection.
 */
package t3.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.find;
import static t3.eldanex.gui.ShellDriver.pumpUntil;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectCollection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.eldanex.gui.tree.Node;

class DataPanelTest {

    @Test
    void openingACollectionShowsItsFirstDocumentsAndTheirCountInATab(@TempDir Path home) {
        // Settings written by the window go to a temporary home.
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            List<Document> items = new ArrayList<>();
            // Only the first document has nested fields, so the expand checks use it.
            items.add(new Document("_id", 1).append("name", "pen").append("tags", List.of("red", "blue"))
                    .append("size", new Document("w", 2)));
            // With 50 documents per page, 60 documents make a full first page and a last page of
            // 10.
            for (int i = 2; i <= 60; i++) {
                items.add(new Document("_id", i).append("name", "item " + i));
            }
            client.getDatabase("shop").getCollection("items").insertMany(items);
            // The empty collection checks the summary when nothing is found.
            client.getDatabase("shop").createCollection("none");
            ActiveConnection connection = connection(client, Map.of("shop", List.of("items", "none")));

            MainWindowRun.run(controller -> {
                ConnectionTree connections = controller.getTree();
                connections.addConnection(connection);
                // The default selection opens the chosen collection in a tab named after it.
                selectCollection(connections);
                connections.getViewer().getTree().notifyListeners(SWT.DefaultSelection, new Event());
                CTabItem tab = controller.getTabFolder().getSelection();
                assertEquals("items", tab.getText());
                DataPanel panel = (DataPanel) tab.getControl();
                Label summary = (Label) panel.getChildren()[0];
                Tree tree = find(panel, Tree.class);
                // Events are pumped for up to 10000 ms until the label shows the total.
                pumpUntil(10000, () -> summary.getText().contains(" of "));
                assertEquals("db.items.find({})   Documents 1 to 50 of 60", summary.getText());
                assertEquals(DataPanel.PAGE_SIZE, tree.getItemCount());
                TreeItem first = tree.getItem(0);
                // The first column joins the row number and the _id, the second sums up the value,
                // and the third names the type.
                assertArrayEquals(new String[] { "(1) 1", "{ 4 fields }", "Document" }, texts(first));

                Event expand = new Event();
                expand.item = first;
                // Child rows are filled on the Expand event, and setExpanded does not fire that
                // event, so it is sent by hand first.
                tree.notifyListeners(SWT.Expand, expand);
                first.setExpanded(true);
                // Four rows for four fields, _id included, in document order.
                assertEquals(4, first.getItemCount());
                assertArrayEquals(new String[] { "name", "pen", "String" }, texts(first.getItem(1)));
                assertArrayEquals(new String[] { "tags", "[ 2 elements ]", "Array" }, texts(first.getItem(2)));
                assertArrayEquals(new String[] { "size", "{ 1 fields }", "Object" }, texts(first.getItem(3)));

                click(panel, "Next");
                // The wait looks for the 51 that starts the new range.
                pumpUntil(10000, () -> summary.getText().contains(" 51 "));
                assertEquals("db.items.find({})   Documents 51 to 60 of 60", summary.getText());
                assertArrayEquals(new String[] { "(51) 51", "{ 2 fields }", "Document" }, texts(tree.getItem(0)));

                // The tree runs connection, then database, then collections, and the database's
                // second child is shop.none.
                Node shop = (Node) connections.getViewer().getTree().getItem(0).getItem(0).getData();
                connections.getViewer().setSelection(new StructuredSelection(shop.getChildren().get(1)));
                connections.getViewer().getTree().notifyListeners(SWT.DefaultSelection, new Event());
                Label none = (Label) ((DataPanel) controller.getTabFolder().getSelection().getControl()).getChildren()[0];
                pumpUntil(10000, () -> none.getText().contains(" of "));
                // An empty collection reports 0 to 0 of 0.
                assertEquals("db.none.find({})   Documents 0 to 0 of 0", none.getText());
            });
        }
    }

    private static String[] texts(TreeItem item) {
        return new String[] { item.getText(0), item.getText(1), item.getText(2) };
    }
}
