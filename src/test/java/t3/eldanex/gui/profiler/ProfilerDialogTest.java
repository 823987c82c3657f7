/*
 * Tests the Query Profiler dialog end to end against a MongoStandIn server. It inserts one
 * document, sets profiling level 2 directly on the server, and opens the dialog from the database
 * node's menu. Then it checks the status text, disabling, the licence refusing Enabled, enabling
 * through the dialog's package-visible state and applySelection, paging of recorded operations 20
 * per page, and the detail view of one operation. The dialog is taken from its shell's data and
 * closed in a finally block, so a failed assertion does not leave it open. level reads the
 * server's current level, and findShell waits for a visible shell with a given title.
 */
package t3.eldanex.gui.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.find;
import static t3.eldanex.gui.ShellDriver.waitUntil;
import static t3.eldanex.gui.ShellDriver.whenShown;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectDatabase;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.ActiveConnection;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.FeatureGuard;
import t3.utils.swt.StyledTextLabel;

class ProfilerDialogTest {

    @Test
    void queryProfilerFromTheTreeEnablesBehindTheLicenceAndPagesTheOperations(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            MongoDatabase shop = client.getDatabase("shop");
            MongoCollection<Document> items = shop.getCollection("items");
            items.insertOne(new Document("_id", 1).append("qty", 5));
            // Level 2 records every operation, which is what the status line reports.
            shop.runCommand(new Document("profile", 2));
            ActiveConnection connection = connection(client, Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                controller.getTree().addConnection(connection);
                selectDatabase(controller.getTree());
                choose(controller.getTree(), "Query Profiler");
                Shell shell = findShell("Query Profiler - shop (local)");
                ProfilerDialog dialog = (ProfilerDialog) shell.getData();
                try {
                    // The dialog has loaded the server's state once the Enabled radio is selected
                    // and enabled.
                    waitUntil(10000, () -> dialog.enableButton.getSelection() && dialog.enableButton.isEnabled());
                    StyledTextLabel status = find(shell, StyledTextLabel.class);
                    assertEquals("Profiling is on at level 2, recording all operations", status.getText());
                    // SWT does not change radio selections when events are fired from code, so
                    // both buttons are set as a user click would set them before Selection is
                    // fired.
                    dialog.disableButton.setSelection(true);
                    dialog.enableButton.setSelection(false);
                    dialog.disableButton.notifyListeners(SWT.Selection, new Event());
                    // The buttons are enabled again once the change has been applied, at which
                    // point the server is at level 0.
                    waitUntil(10000, () -> dialog.enableButton.isEnabled());
                    assertEquals(0, level(shop));
                    assertTrue(status.getText().startsWith("Profiling is off"), status.getText());

                    // without a licence, choosing Enabled is refused and nothing changes on the server
                    whenShown(FeatureGuard.getName(), Shell::close);
                    dialog.enableButton.setSelection(true);
                    dialog.enableButton.notifyListeners(SWT.Selection, new Event());
                    assertEquals(0, level(shop));

                    // behind the check: what the toggle does once the licence allows it
                    dialog.disableButton.setSelection(false);
                    dialog.updateDisableControls(false);
                    dialog.profilingDisabled = false;
                    dialog.updateStatusControls(false);
                    dialog.applySelection();
                    waitUntil(10000, () -> dialog.enableButton.isEnabled());
                    assertEquals(1, level(shop));
                    assertEquals(new Document(), shop.runCommand(new Document("profile", -1)).get("filter"));

                    // Each loop pass runs a find with a different qty, adding 24 recorded
                    // operations, more than one page of 20.
                    for (int i = 0; i < 24; i++) {
                        items.find(new Document("qty", i)).sort(new Document("qty", -1)).skip(1).first();
                    }
                    click(shell, "Refresh");
                    waitUntil(10000, () -> dialog.operations.pageLabel.getText().startsWith("Operations 1 to 20 of "));
                    long total = dialog.operations.getTotal();
                    // The check uses at least 24, which allows the profiler to have recorded
                    // operations besides the finds.
                    assertTrue(total >= 24, "recorded " + total);
                    click(shell, "Next >");
                    waitUntil(10000, () -> dialog.operations.pageLabel.getText().startsWith("Operations 21 to "));
                    click(shell, "< Previous");
                    waitUntil(10000, () -> dialog.operations.pageLabel.getText().startsWith("Operations 1 to 20"));

                    // an operation with its command, plan and full JSON
                    dialog.operations.getViewer().setSelection(new StructuredSelection(dialog.operations.getViewer().getElementAt(0)));
                    assertTrue(dialog.commandText.getText().matches("db\\.getCollection\\(\"items\"\\)\\.find\\(\\{\"qty\": \\d+\\}\\)\\.sort\\(\\{\"qty\": -1\\}\\)\\.skip\\(1\\)\\.limit\\(1\\)"),
                            dialog.commandText.getText());
                    click(shell, "View Full JSON");
                    Shell json = findShell("JSON");
                    String text = ((Text) json.getChildren()[0]).getText();
                    json.close();
                    // The full JSON shows the COLLSCAN plan, since no index exists on qty, and has
                    // no generatedCommand key.
                    assertTrue(text.contains("\"planSummary\": \"COLLSCAN\""), text);
                    assertFalse(text.contains("generatedCommand"), text);
                } finally {
                    dialog.close();
                }
            });
        }
    }

    private static int level(MongoDatabase database) {
        // Profile -1 reads the current level from the "was" field without changing it.
        return database.runCommand(new Document("profile", -1)).getInteger("was");
    }

    private static Shell findShell(String title) {
        // The one-element array lets the lambda hand the found shell back. It polls up to 10000,
        // and the last visible shell with the exact title wins.
        Shell[] found = new Shell[1];
        waitUntil(10000, () -> {
            for (Shell shell : Display.getDefault().getShells()) {
                if (shell.isVisible() && shell.getText().equals(title)) {
                    found[0] = shell;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
