/*
 * Tests collection copying in two ways: through the connection tree's Copy to... dialog inside a
 * running main window, and by running a task from TransferFactory directly on the test thread. The
 * first test seeds shop.items with a French collation, a moderate validator, a unique index on sku
 * and 1500 documents. It copies them into the database archive, then opens a new client to check
 * the documents, options and index there. The second test checks that copying into an existing
 * collection keeps its documents and counts the ones refused, and that a task cancelled before it
 * runs reports an abort.
 */
package t3.utils.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.waitUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectCollection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.ValidationLevel;
import com.mongodb.client.model.ValidationOptions;

import app.utils.connman.ActiveConnection;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.utils.export.ExportOptions;

class CopyCollectionTest {

    @Test
    void copyToFromTheTreeCopiesDocumentsIndexesValidatorAndCollationToAnotherDatabase(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0)) {
            MongoClient client = MongoClients.create(server.getUri());
            MongoDatabase shop = client.getDatabase("shop");
            shop.createCollection("items", new CreateCollectionOptions()
                    .collation(Collation.builder().locale("fr").build())
                    .validationOptions(new ValidationOptions().validator(new Document("qty", new Document("$gte", 0)))
                            .validationLevel(ValidationLevel.MODERATE)));
            shop.getCollection("items").createIndex(new Document("sku", 1), new IndexOptions().unique(true).name("sku_1"));
            List<Document> items = new ArrayList<>();
            // qty = i % 7 is always between 0 and 6, so every document passes the qty >= 0
            // validator, and sku "s" + i is unique for each i.
            for (int i = 1; i <= 1500; i++) {
                items.add(new Document("_id", i).append("sku", "s" + i).append("qty", i % 7));
            }
            shop.getCollection("items").insertMany(items);
            // The connection is built on the test's client, with shop listed as holding the items
            // collection.
            ActiveConnection connection = connection(client, Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                ConnectionTree tree = controller.getTree();
                tree.addConnection(connection);
                // The collection is selected first so that the tree's Copy to... command applies
                // to shop.items.
                selectCollection(tree);
                // Queued now, this task runs inside the dialog's loop once choose below has opened
                // the dialog titled "Copy shop.items".
                Display.getDefault().asyncExec(() -> {
                    Shell shell = Arrays.stream(Display.getDefault().getShells())
                            .filter(s -> "Copy shop.items".equals(s.getText())).findFirst().orElseThrow();
                    CopyCollectionDialog dialog = (CopyCollectionDialog) shell.getData();
                    dialog.databaseText.setText("archive");
                    dialog.okPressed();
                    // The status line waits up to 20 seconds for all 1500 documents to be reported
                    // as copied into archive.items.
                    waitUntil(20000, () -> dialog.statusLabel.getText().startsWith("Copied 1500 documents to"));
                    assertEquals("Copied 1500 documents to archive.items.", dialog.statusLabel.getText());
                    dialog.close();
                });
                choose(tree, "Copy to...");
                // the tree shows the new database once the connection is read again
                waitUntil(20000, () -> tree.getViewer().getTree().getItem(0).getItemCount() == 2);
            });

            // closing the window closed the connections of the tree, with their client
            client = MongoClients.create(server.getUri());
            // This new client reads what was copied into the database archive.
            MongoDatabase archive = client.getDatabase("archive");
            assertEquals(1500, archive.getCollection("items").countDocuments());
            // The options that listCollections reports for items show whether the validator, the
            // validation level and the collation were carried over.
            Document options = archive.listCollections().into(new ArrayList<>()).stream()
                    .filter(c -> c.getString("name").equals("items")).findFirst().orElseThrow().get("options", Document.class);
            assertEquals(new Document("qty", new Document("$gte", 0)), options.get("validator"));
            // ValidationLevel.MODERATE is stored as the lowercase string "moderate".
            assertEquals("moderate", options.get("validationLevel"));
            assertEquals("fr", options.get("collation", Document.class).get("locale"));
            Document index = archive.getCollection("items").listIndexes().into(new ArrayList<>()).stream()
                    .filter(i -> i.getString("name").equals("sku_1")).findFirst().orElseThrow();
            assertEquals(true, index.get("unique"));
            client.close();
        }
    }

    @Test
    void copyIntoAnExistingCollectionKeepsItAndCountsWhatItRefusesAndACancelledCopyIsAborted() {
        // Both the server and the client are closed by the try block.
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            // Source items holds _id 1 and 2, while target kept already holds _id 2 with old set
            // to true.
            client.getDatabase("shop").getCollection("items").insertMany(List.of(new Document("_id", 1), new Document("_id", 2)));
            client.getDatabase("shop").getCollection("kept").insertOne(new Document("_id", 2).append("old", true));
            ActiveConnection connection = connection(client, Map.of());

            // _id 2 collides with the document already in kept, so the run reports 2 processed, 1
            // error, and a message naming shop.kept.
            assertEquals("complete 2 1 1 documents could not be written to shop.kept", run(TransferFactory.create(connection,
                    "shop", "items", connection, "shop", "kept", false, new ExportOptions(), true, true), false));
            // The document already in kept was not overwritten by the copy.
            assertTrue(client.getDatabase("shop").getCollection("kept").find(new Document("_id", 2)).first().getBoolean("old"));
            // Cancelled before it runs, the task reports an abort with nothing processed and an
            // empty message, which leaves the trailing space after the second 0.
            assertEquals("aborted 0 0 ", run(TransferFactory.create(connection, "shop", "items", connection, "shop", "other",
                    true, new ExportOptions(), true, true), true));
        }
    }

    /**
     * run calls the task on this thread and returns the text recorded by whichever callback fired;
     * cancel is called before run when asked for.
     */
    private static String run(DataTransferTask task, boolean cancelled) {
        StringBuilder outcome = new StringBuilder();
        task.setCallbacks(new TransferListener() {
            public void complete(TransferStatus status) {
                outcome.append("complete " + status.getProcessed() + " " + status.getErrors() + " " + status.getMessage());
            }

            public void aborted(TransferStatus status) {
                outcome.append("aborted " + status.getProcessed() + " " + status.getErrors() + " " + status.getMessage());
            }

            public void fail(TransferStatus status, Throwable failure) {
                // For a failure, only the message of the thrown error is recorded.
                outcome.append("fail " + failure.getMessage());
            }
        });
        if (cancelled) {
            task.cancel();
        }
        task.run();
        return outcome.toString();
    }
}
