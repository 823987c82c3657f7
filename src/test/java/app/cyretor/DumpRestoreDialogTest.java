/*
 * Drives the main window end to end against a MongoDB server run inside the test, with mongodump
 * and mongorestore registered as user-specified tools installed in a temporary home folder. It
 * seeds 250 documents, dumps the database from the tree's menu, checks the dialog's status,
 * progress and log and the written file, drops the database and restores it from the same folder.
 * It then points the connection at a socket that accepts but never answers and checks that closing
 * the dialog ends the running dump tool. Dialog work is queued with asyncExec before choose opens
 * the dialog, and results are read after choose returns.
 */
package app.cyretor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.pumpUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectDatabase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import app.utils.connman.server.ReplicaSetMember;
import stubs.mongo.MongoStandIn;
import stubs.tools.DumpToolStandIn;
import stubs.tools.RestoreToolStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.utils.executable.ToolFactory;
import t3.utils.settings.Settings;
import t3.utils.settings.ShellSettings;

class DumpRestoreDialogTest {

    @Test
    void aDatabaseDumpedFromTheTreeWithTheChosenToolShowsItsProgressAndIsRestoredFromTheFolder(@TempDir Path home) throws Exception {
        // Pointing user.home at the temporary folder keeps whatever the program resolves from the
        // home folder inside this test.
        System.setProperty("user.home", home.toString());
        ShellSettings tools = new ShellSettings(Settings.getInstance());
        // Both tools are saved as the type to use, so the dialog runs these installs.
        tools.saveType(ToolFactory.userSpecified("mongodump", DumpToolStandIn.install(home).toString()), true);
        tools.saveType(ToolFactory.userSpecified("mongorestore", RestoreToolStandIn.install(home).toString()), true);
        Path folder = home.resolve("backup");
        // Port 0 lets the server and the silent socket each take any free port; the silent socket
        // accepts a connection but never writes anything back.
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri());
             ServerSocket silent = new ServerSocket(0)) {
            // The accept below gives up after 30 seconds, leaving the tool list empty so the size
            // assertion fails rather than the test hanging.
            silent.setSoTimeout(30_000);
            List<Document> items = new ArrayList<>();
            for (int i = 0; i < 250; i++) {
                items.add(new Document("_id", i).append("name", "item " + i));
            }
            client.getDatabase("shop").getCollection("items").insertMany(items);
            ActiveConnection connection = connection(server, client, Map.of("shop", List.of("items")));

            MainWindowRun.run(gui -> {
                ConnectionTree tree = gui.getTree();
                tree.addConnection(connection);
                selectDatabase(tree);

                String[] dump = run(tree, "Dump...", folder);
                assertEquals("Finished.", dump[0]);
                // The progress bar must end with its selection equal to its maximum.
                assertEquals("1000 of 1000", dump[1]);
                assertTrue(dump[2].contains("done dumping shop.items (250 documents)"), dump[2]);
                // The dump writes each collection under its database's folder, here
                // shop/items.bson, which must not be empty.
                assertTrue(folder.resolve("shop/items.bson").toFile().length() > 0);

                // Dropping first means the 250 documents counted after the restore can only come
                // from the restore.
                client.getDatabase("shop").drop();
                String[] restore = run(tree, "Restore...", folder);
                assertEquals("Finished.", restore[0]);
                assertTrue(restore[2].contains("finished restoring shop.items (250 documents, 0 failures)"), restore[2]);
                assertEquals(250, client.getDatabase("shop").getCollection("items").countDocuments());

                // A dump from a server that does not answer goes on until the window is closed by its close box.
                connection.getConfig().setReplicaSetMembers(new ReplicaSetMember[] { new ReplicaSetMember("localhost", silent.getLocalPort()) });
                // Filled on the UI thread inside the runnable and read after choose returns.
                List<ProcessHandle> tool = new ArrayList<>();
                Display.getDefault().asyncExec(() -> {
                    Shell shell = Arrays.stream(Display.getDefault().getShells()).filter(open -> open.getData() instanceof DumpRestoreDialog)
                            .findFirst().orElseThrow();
                    ((DumpRestoreDialog) shell.getData()).okPressed();
                    // accept blocks until the tool connects, so the process search runs only once
                    // the dump is under way.
                    try (Socket connected = silent.accept()) {
                        // The dump tool runs once it connects (its version and option queries do not).
                        ProcessHandle.current().descendants().filter(p -> p.isAlive()
                                && p.info().command().orElse("").startsWith(System.getProperty("java.home"))).forEach(tool::add);
                    } catch (IOException e) {
                        // Found no tool: checked below.
                    }
                    // Closing the shell comes after the search and also happens when no tool was
                    // found.
                    shell.close();
                });
                choose(tree, "Dump...");
                // Exactly one descendant process must match, and it must exit within 10 seconds of
                // the close or get throws and the assertion fails.
                assertEquals(1, tool.size());
                assertDoesNotThrow(() -> tool.get(0).onExit().get(10, TimeUnit.SECONDS), "the dump tool still runs");
            });
        }
    }

    /**
     * Opens the dialog from the database's menu item, runs the tool on the folder and closes the
     * dialog when the tool has ended.
     *
     * @return the status, the progress bar's selection and maximum, and the log that the dialog showed
     */
    private static String[] run(ConnectionTree tree, String item, Path folder) {
        // The three slots hold the status text, "selection of maximum" of the progress bar, and
        // the log text.
        String[] shown = new String[3];
        Display.getDefault().asyncExec(() -> {
            Shell shell = Arrays.stream(Display.getDefault().getShells()).filter(open -> open.getData() instanceof DumpRestoreDialog)
                    .findFirst().orElseThrow();
            DumpRestoreDialog dialog = (DumpRestoreDialog) shell.getData();
            // The folder is typed straight into the dialog's field before OK, as a user would.
            dialog.folderText.setText(folder.toString());
            dialog.okPressed();
            // Events are pumped, with a limit of 60_000, until the status reads "Finished." or
            // contains "Failed", so a failed tool ends the wait too and is caught by the caller's
            // assertions.
            pumpUntil(60_000, () -> dialog.statusLabel.getText().equals("Finished.") || dialog.statusLabel.getText().contains("Failed"));
            shown[0] = dialog.statusLabel.getText();
            shown[1] = dialog.progressBar.getSelection() + " of " + dialog.progressBar.getMaximum();
            shown[2] = dialog.logText.getText();
            shell.close();
        });
        // shown is read right after this call, so the helper relies on choose not returning before
        // the dialog is closed.
        choose(tree, item);
        return shown;
    }
}
