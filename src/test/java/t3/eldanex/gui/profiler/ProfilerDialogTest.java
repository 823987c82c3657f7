package t3.eldanex.gui.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.Node;
import t3.utils.FeatureGuard;

class ProfilerDialogTest {

    @Test
    void queryProfilerFromTheTreeEnablesBehindTheLicenceAndPagesTheOperations(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            MongoDatabase shop = client.getDatabase("shop");
            MongoCollection<Document> items = shop.getCollection("items");
            items.insertOne(new Document("_id", 1).append("qty", 5));
            ConnectionConfig config = new ConnectionConfig();
            config.setId(UUID.randomUUID());
            config.setName("local");
            ActiveConnection connection = new ActiveConnection(config, client, null, null, false);
            connection.setDatabases(Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                Tree tree = controller.getTree().getViewer().getTree();
                controller.getTree().addConnection(connection);
                Node database = (Node) tree.getItem(0).getItem(0).getData();
                controller.getTree().getViewer().setSelection(new StructuredSelection(database));
                tree.getMenu().notifyListeners(SWT.Show, new Event());
                for (MenuItem item : tree.getMenu().getItems()) {
                    if (item.getText().equals("Query Profiler")) {
                        item.notifyListeners(SWT.Selection, new Event());
                    }
                }
                Shell shell = findShell("Query Profiler - shop (local)");
                ProfilerDialog dialog = (ProfilerDialog) shell.getData();
                try {
                    waitUntil(() -> dialog.disableButton.getSelection() && dialog.enableButton.isEnabled());

                    // without a licence, choosing Enabled is refused and nothing changes on the server
                    closeWhenShown(FeatureGuard.getName());
                    dialog.enableButton.setSelection(true);
                    dialog.enableButton.notifyListeners(SWT.Selection, new Event());
                    assertEquals(0, level(shop));

                    // behind the check: what the toggle does once the licence allows it
                    dialog.disableButton.setSelection(false);
                    dialog.updateDisableControls(false);
                    dialog.profilingDisabled = false;
                    dialog.updateStatusControls(false);
                    dialog.applySelection();
                    waitUntil(() -> dialog.enableButton.isEnabled());
                    assertEquals(1, level(shop));
                    assertEquals(new Document(), shop.runCommand(new Document("profile", -1)).get("filter"));

                    for (int i = 0; i < 24; i++) {
                        items.find(new Document("qty", i)).first();
                    }
                    click(shell, "Refresh");
                    waitUntil(() -> dialog.operations.pageLabel.getText().startsWith("Operations 1 to 20 of "));
                    long total = dialog.operations.getTotal();
                    assertTrue(total >= 24, "recorded " + total);
                    click(shell, "Next >");
                    waitUntil(() -> dialog.operations.pageLabel.getText().startsWith("Operations 21 to "));
                    click(shell, "< Previous");
                    waitUntil(() -> dialog.operations.pageLabel.getText().startsWith("Operations 1 to 20"));

                    // an operation with its command, plan and full JSON
                    dialog.operations.getViewer().setSelection(new StructuredSelection(dialog.operations.getViewer().getElementAt(0)));
                    assertTrue(dialog.commandText.getText().matches("db\\.getCollection\\(\"items\"\\)\\.find\\(\\{\"qty\": \\d+\\}\\)\\.limit\\(1\\)"),
                            dialog.commandText.getText());
                    click(shell, "View Full JSON");
                    Shell json = findShell("JSON");
                    String text = ((Text) json.getChildren()[0]).getText();
                    json.close();
                    assertTrue(text.contains("\"planSummary\": \"COLLSCAN\""), text);
                    assertFalse(text.contains("generatedCommand"), text);

                    dialog.disableButton.setSelection(true);
                    dialog.enableButton.setSelection(false);
                    dialog.disableButton.notifyListeners(SWT.Selection, new Event());
                    waitUntil(() -> dialog.enableButton.isEnabled());
                    assertEquals(0, level(shop));
                } finally {
                    dialog.close();
                }
            });
        }
    }

    private static int level(MongoDatabase database) {
        return database.runCommand(new Document("profile", -1)).getInteger("was");
    }

    private static void waitUntil(BooleanSupplier condition) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private static Shell findShell(String title) {
        Shell[] found = new Shell[1];
        waitUntil(() -> {
            for (Shell shell : Display.getDefault().getShells()) {
                if (shell.isVisible() && shell.getText().equals(title)) {
                    found[0] = shell;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void closeWhenShown(String title) {
        Display display = Display.getDefault();
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && shell.getText().equals(title) && shell.getParent() != null) {
                        shell.close();
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
    }

    private static void click(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button && ((Button) child).getText().equals(text)) {
                child.notifyListeners(SWT.Selection, new Event());
            } else if (child instanceof Composite) {
                click((Composite) child, text);
            }
        }
    }
}
