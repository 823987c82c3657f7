package t3.utils.export.fieldtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static t3.eldanex.gui.ShellDriver.waitUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectCollection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import app.utils.connman.SavedConnections;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.eldanex.gui.widgets.CheckState;
import t3.utils.encryption.CryptoEngine;

/**
 * Needs the PostgreSQL server that .ci/run starts: localhost:5432, login backend/backend, database
 * backend_test.
 */
class MigrationToSqlTest {
    /**
     * The login for this database is given in postgres() below.
     */
    private static final String POSTGRES = "jdbc:postgresql://localhost:5432/backend_test";

    @Test
    void migrateToSqlFromTheTreeWritesTheScriptAndRunsItOnPostgreSql(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        try (Connection sql = postgres()) {
            // Dropping goods first means rows from an earlier run cannot affect the final row
            // check.
            sql.createStatement().execute("DROP TABLE IF EXISTS goods");
        }
        CryptoEngine.createDefaultKeyStore();
        try (MongoStandIn server = MongoStandIn.start(0)) {
            MongoClient client = MongoClients.create(server.getUri());
            // Document 1 has a nested size.w and a tags array. Document 2 has a quote and a
            // backslash in its name, an integer price and a note field.
            client.getDatabase("shop").getCollection("items").insertMany(List.of(
                    new Document("_id", 1).append("name", "pen").append("price", 1.5).append("size", new Document("w", 2))
                            .append("tags", List.of("a", "b")),
                    new Document("_id", 2).append("name", "O'Brien \\ ink").append("price", 3).append("note", "left out")));
            ActiveConnection connection = connection(client, Map.of("shop", List.of("items")));
            SavedConnections.save(connection.getConfig());

            MainWindowRun.run(controller -> {
                ConnectionTree tree = controller.getTree();
                tree.addConnection(connection);
                selectCollection(tree);
                choose(tree, "Migrate to SQL...");
                ExportPanel panel = (ExportPanel) controller.getTabFolder().getSelection().getControl();
                // panel.unit becomes non-null once the field scan has finished; the wait allows up
                // to 20000 ms.
                waitUntil(20000, () -> panel.unit != null);
                assertEquals("6 fields found in 2 documents.", panel.messages.getText());
                TreeEntry root = panel.treeEditor.rootEntry;
                // Unchecking note leaves it out of the table, and price is renamed to unit_price.
                root.findByPath("note").setCheckState(CheckState.UNCHECKED);
                ((SqlFieldTreeEntry) root.findByPath("price")).setColumnName("unit_price");
                panel.optionsPanel.nameCheckBox.setSelection(true);
                // In SWT, setSelection alone sends no Selection event, so the listener is notified
                // by hand to enable the name field.
                panel.optionsPanel.nameCheckBox.notifyListeners(SWT.Selection, new Event());
                panel.optionsPanel.nameText.setText("goods");
                panel.databaseText.setText("backend_test");
                panel.userText.setText("backend");
                panel.passwordText.setText("wrong");
                // Option 1 of dropCombo gives the DROP TABLE IF EXISTS line seen in the script,
                // and the drop warning is accepted beforehand so that no dialog stops the run.
                panel.dropCombo.select(1);
                panel.settings.setAcceptedDropTableWarning(true);
                panel.runButton.notifyListeners(SWT.Selection, new Event());
                // The run button is enabled again when a run ends, whether it succeeded or failed.
                waitUntil(20000, () -> panel.runButton.getEnabled());
                // With the wrong password, PostgreSQL's error text is shown in the messages.
                assertTrue(panel.messages.getText().contains("password authentication failed for user \"backend\""),
                        panel.messages.getText());

                panel.passwordText.setText("backend");
                panel.runButton.notifyListeners(SWT.Selection, new Event());
                waitUntil(20000, () -> panel.runButton.getEnabled());
                // Two documents give 2 inserts, and with the drop and create statements the server
                // runs 4 statements.
                assertTrue(panel.messages.getText().startsWith("2 documents written as 2 inserts to "), panel.messages.getText());
                assertTrue(panel.messages.getText().endsWith("and run on the server (4 statements)."), panel.messages.getText());
            });
        }

        // The script file is named after the database and collection, with a _1 suffix.
        String script = Files.readString(home.resolve(".3T/migration/shop.items_1.sql"));
        // Types come from the values seen: price mixes 1.5 with 3 and becomes DOUBLE PRECISION,
        // size_w has only ints and becomes INTEGER, and the tags array becomes TEXT.
        assertTrue(script.startsWith("DROP TABLE IF EXISTS \"goods\";\nCREATE TABLE IF NOT EXISTS \"goods\" (\"_id\" INTEGER, "
                + "\"name\" TEXT, \"unit_price\" DOUBLE PRECISION, \"size_w\" INTEGER, \"tags\" TEXT);\n"), script);
        // Each insert is preceded by a comment that shows its _id. The quote is doubled, the
        // backslash is kept as it is, the integer 3 is written as 3.0, and absent fields become
        // NULL.
        assertTrue(script.contains("-- { _id: 2 }\nINSERT INTO \"goods\" (\"_id\", \"name\", \"unit_price\", \"size_w\", \"tags\") "
                + "VALUES (2, 'O''Brien \\ ink', 3.0, NULL, NULL);\n"), script);
        try (Connection sql = postgres();
                ResultSet rows = sql.createStatement().executeQuery("SELECT * FROM goods ORDER BY _id")) {
            List<List<Object>> read = new ArrayList<>();
            while (rows.next()) {
                read.add(Arrays.asList(rows.getObject(1), rows.getObject(2), rows.getObject(3), rows.getObject(4), rows.getObject(5)));
            }
            // Tags are stored as the text ["a", "b"], and the second row's missing size_w and tags
            // come back as null.
            assertEquals(List.of(Arrays.asList(1, "pen", 1.5, 2, "[\"a\", \"b\"]"),
                    Arrays.asList(2, "O'Brien \\ ink", 3.0, null, null)), read);
        }
    }

    private static Connection postgres() {
        try {
            return DriverManager.getConnection(POSTGRES, "backend", "backend");
        } catch (SQLException e) {
            // fail always throws; returning its generic result just lets the method compile.
            return fail("This test runs the migration on PostgreSQL at " + POSTGRES + " (user backend), which .ci/run "
                    + "installs and starts; it cannot be reached: " + e.getMessage());
        }
    }
}
