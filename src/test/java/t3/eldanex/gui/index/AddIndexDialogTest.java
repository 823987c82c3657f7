/*
 * Checks the Add Index dialog in three ways. The first test opens it from the tree for shop.items,
 * sets key, unique and collation, presses OK, and reads the index back from the server. The second
 * opens the dialog directly without blocking, fills the option controls, and checks the validate
 * messages and the document that buildIndex produces. The third checks how IndexType maps key
 * values to types for each server version.
 */
package t3.eldanex.gui.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.whenOpen;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectCollection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionEnvironment;
import app.utils.document.CommandField;
import app.utils.document.FieldType;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.connman.version.ServerVersion;

class AddIndexDialogTest {

    @Test
    void addIndexFromTheTreeCreatesTheIndexWithItsOptionsOnTheServer(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("items").insertOne(new Document("sku", "a1"));
            ActiveConnection connection = connection(client, Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                controller.getTree().addConnection(connection);
                selectCollection(controller.getTree());
                // The handler is registered before the menu item is chosen, because choosing it
                // opens the dialog's own event loop and the handler runs from inside that loop.
                whenOpen(shell -> shell.getText().equals("Add Index - shop.items"), shell -> {
                    AddIndexDialog dialog = (AddIndexDialog) shell.getData();
                    // The first key row gets the name sku and keeps its default value, giving the
                    // key {sku: 1} and the index name sku_1.
                    dialog.fields.getChildren().get(0).setName("sku");
                    dialog.uniqueButton.setSelection(true);
                    dialog.localeText.setText("en");
                    // Index 2 of the strength combo yields strength 2 in the collation, as the
                    // server's spec below shows.
                    dialog.strengthCombo.select(2);
                    dialog.okPressed();
                });
                choose(controller.getTree(), "Add Index...");
                // The dialog has been handled by the time choose returns, so the index is already
                // on the server and is looked up by its generated name.
                Document index = client.getDatabase("shop").getCollection("items").listIndexes().into(new ArrayList<>())
                        .stream().filter(spec -> "sku_1".equals(spec.get("name"))).findFirst().orElseThrow();
                assertEquals(new Document("sku", 1), index.get("key"));
                assertEquals(true, index.get("unique"));
                assertEquals(new Document("locale", "en").append("strength", 2), index.get("collation"));
            });
        }
    }

    @Test
    void optionsAreBuiltFromTheControlsAndCheckedBeforeCreating() {
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            Shell parent = new Shell(Display.getDefault());
            AddIndexDialog dialog = new AddIndexDialog(parent,
                    new ConnectionEnvironment(UUID.randomUUID(), "local", client), "shop", "items");
            // Without blocking, open returns at once, so the test fills the controls on the same
            // thread and closes the dialog in the finally block.
            dialog.setBlockOnOpen(false);
            dialog.open();
            try {
                // A text key on body, so the generated name becomes body_text and the weight rows
                // apply.
                CommandField key = dialog.fields.getChildren().get(0);
                key.setName("body");
                key.setValue("text");
                dialog.weights.addField(new CommandField("title", FieldType.NUMBER_INT, 5));
                dialog.expireText.setText("3600");
                dialog.minText.setText("-90.5");
                dialog.sphereVersionText.setText("2");
                dialog.backgroundButton.setSelection(true);
                // Index 2 of alternateCombo gives alternate shifted, but a collation option
                // without a locale fails validation until localeText is set.
                dialog.alternateCombo.select(2);
                assertEquals(Optional.of("A collation needs a locale, e.g. \"en\"."), dialog.validate());
                dialog.localeText.setText("fr");
                assertEquals(Optional.empty(), dialog.validate());
                // The built document keeps expireAfterSeconds as a long, keeps min as the decimal
                // typed, and builds weights from the weight row.
                assertEquals(Document.parse("{key: {body: 'text'}, name: 'body_text', background: true,"
                        + " expireAfterSeconds: {$numberLong: '3600'}, min: -90.5, '2dsphereIndexVersion': 2,"
                        + " collation: {locale: 'fr', alternate: 'shifted'}, weights: {title: 5}}"), dialog.buildIndex());

                // Each later case first clears the previous bad value, so validate reports only
                // the next rule: bits that are not a number, a negative expiry, a key value that
                // is no index type, and no key fields.
                dialog.bitsText.setText("many");
                assertEquals(Optional.of(GeoIndexValidator.bitPrecisionMessage()), dialog.validate());
                dialog.bitsText.setText("");
                dialog.expireText.setText("-1");
                assertEquals(Optional.of(IndexOptionValidator.expireAfterSecondsMessage()), dialog.validate());
                dialog.expireText.setText("");
                // 1.5 is not a whole number, so it maps to no index type, just as 0.5 does in the
                // next test.
                key.setValue(1.5);
                assertTrue(dialog.validate().get().startsWith("Field \"body\" contains invalid index type."));
                dialog.fields.getChildren().clear();
                assertEquals(Optional.of(IndexOptionValidator.fieldsNotEmptyMessage()), dialog.validate());
            } finally {
                dialog.close();
                parent.dispose();
            }
        }
    }

    @Test
    void indexTypesFollowTheServerVersionAndWholeNumbersMatch() {
        // geoHaystack is accepted for 4.4.0 but not for 7.0.2. Whole numbers match whatever their
        // type, with -1.0 as descending and 1L as ascending, while 0.5 matches nothing.
        ServerVersion old = ServerVersion.of(4, 4, 0);
        ServerVersion current = ServerVersion.of(7, 0, 2);
        assertEquals(IndexType.GEOHAYSTACK, IndexType.fromValue("geoHaystack", old));
        assertNull(IndexType.fromValue("geoHaystack", current));
        assertEquals(IndexType.DESCENDING, IndexType.fromValue(-1.0, current));
        assertEquals(IndexType.ASCENDING, IndexType.fromValue(1L, current));
        assertNull(IndexType.fromValue(0.5, current));
        // The error message lists the types the version allows, so under 7.0.2 it names 2dsphere
        // and leaves out geoHaystack.
        assertTrue(IndexType.invalidIndexTypeError("a", current).contains("2dsphere for using 2dsphere"));
        assertFalse(IndexType.invalidIndexTypeError("a", current).contains("geoHaystack"));
    }
}
