/*
 * Runs a real mongosh binary through the IntelliShell panel against a MongoStandIn server, end to
 * end. The test points user.home at a temporary directory, writes the shell's config there and
 * saves the binary as the user-specified shell. It then seeds one document and drives the main
 * window in order: open the panel from the tree menu, run a two-line script, wait for it to
 * finish, and compare the output line by line. Next it exports the output to a file, closes the
 * tab and reopens it to check that the script and the export target come back. Both openings go
 * through openFromMenu, so they take the same path.
 */
package t3.eldanex.gui.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static t3.eldanex.gui.ShellDriver.pumpUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.utils.settings.MongoSettings;
import t3.utils.settings.Settings;
import t3.utils.shell.ConnectionTypes;

class IntelliShellPanelTest {

    @Test
    void runsTheScriptWithTheShellOnTheDatabaseKeepsItAndExportsTheOutput(@TempDir Path home) throws Exception {
        // The binary comes from the mongosh.path system property, and a relative default
        // otherwise, which resolves against the working directory.
        Path mongosh = Paths.get(System.getProperty("mongosh.path", "target/mongosh/node_modules/.bin/mongosh"));
        // assumeTrue skips the test rather than failing it when no executable is found, so the
        // suite still passes where mongosh is absent.
        assumeTrue(Files.isExecutable(mongosh), "mongosh is installed by .ci/run");
        // The home directory is redirected before the shell config is written just below, so that
        // file and the settings saved next both sit under the temporary directory.
        System.setProperty("user.home", home.toString());
        // the shell's own setting: no usage reports from the test machine
        Files.createDirectories(home.resolve(".mongodb/mongosh"));
        Files.writeString(home.resolve(".mongodb/mongosh/config"), "{\"enableTelemetry\":false}");
        // The shell choice is stored before the window starts, so the panel opened later launches
        // this binary.
        new MongoSettings(Settings.getInstance()).saveType(ConnectionTypes.userSpecifiedShell(mongosh.toString()), true);
        // Port 0 lets the server pick a free port. Try-with-resources closes the client before the
        // server, in reverse order of opening.
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "pen"));
            // The connection's tree shows the database shop with the collection items, which is
            // what selectDatabase and the expected tab title rely on.
            ActiveConnection connection = connection(server, client, Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                ConnectionTree tree = controller.getTree();
                tree.addConnection(connection);
                IntelliShellPanel panel = openFromMenu(controller, tree);
                assertEquals("local > shop", controller.getTabFolder().getSelection().getText());
                // The projection drops _id, which would otherwise be a generated ObjectId, so the
                // printed document stays the same from run to run.
                panel.getEditor().setText("show collections\ndb.items.find({}, { _id: 0 })");
                panel.run();
                // The Run button is the panel's first child. It is disabled while the script runs,
                // so its being enabled again marks the end of the run.
                Button run = (Button) panel.getChildren()[0];
                pumpUntil(60000, run::isEnabled);
                // The output must match exactly, including the trailing empty prompt left after
                // the last command.
                assertEquals(List.of("> shop", "shop> items", "shop> [ { name: 'pen' } ]", "shop> "),
                        List.of(panel.getOutput().getText().split("\n")));

                // The out directory does not exist yet, so export has to create it.
                Path file = home.resolve("out/items.txt");
                panel.getTarget().setText(file.toString());
                panel.export();
                assertTrue(readString(file).contains("pen"));

                // Disposing the selected tab closes the panel. Reopening must then restore the
                // script and target saved for this connection and database.
                controller.getTabFolder().getSelection().dispose();
                IntelliShellPanel again = openFromMenu(controller, tree);
                assertEquals("show collections\ndb.items.find({}, { _id: 0 })", again.getEditor().getText());
                assertEquals(file.toString(), again.getTarget().getText());
            });
        }
    }

    /**
     * Selects the database node, picks IntelliShell from its menu and returns the control of the
     * tab that becomes selected.
     */
    private static IntelliShellPanel openFromMenu(GuiController controller, ConnectionTree tree) {
        selectDatabase(tree);
        choose(tree, "IntelliShell");
        return (IntelliShellPanel) controller.getTabFolder().getSelection().getControl();
    }

    /**
     * Rethrows the checked IOException as UncheckedIOException, so callers need no throws clause.
     */
    private static String readString(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
