package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.BsonElement;
import org.bson.BsonInt32;
import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.tree.Node;
import t3.utils.FeatureGuard;

class DataMaskingTabTest {

    @Test
    void dataMaskingFromTheTreeRefusesWithoutLicenceAndBehindItMovesUndoesRedoesAndLogs(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "a").append("qty", 1));
            client.getDatabase("shop").getCollection("items").insertOne(new Document("city", "x"));
            ConnectionConfig config = new ConnectionConfig();
            config.setId(UUID.randomUUID());
            ActiveConnection connection = new ActiveConnection(config, client, null, null, false);
            connection.setDatabases(Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                controller.getTree().addConnection(connection);
                Tree tree = controller.getTree().getViewer().getTree();
                Node database = (Node) tree.getItem(0).getItem(0).getData();
                controller.getTree().getViewer().setSelection(new StructuredSelection(database.getChildren().get(0)));
                tree.getMenu().notifyListeners(SWT.Show, new Event());
                for (MenuItem item : tree.getMenu().getItems()) {
                    if (item.getText().equals("Data Masking")) {
                        item.notifyListeners(SWT.Selection, new Event());
                    }
                }
                CTabItem tabItem = controller.getTabFolder().getSelection();
                assertEquals("Data Masking: items", tabItem.getText());
                DataMaskingTab tab = (DataMaskingTab) tabItem.getControl();
                waitUntil(() -> tab.fieldList.getItemCount() == 4);
                assertEquals(List.of("_id", "name", "qty", "city"), names(tab));
                String log = tab.getTabView().logEditor.getText();
                assertTrue(log.endsWith(" [INFO] 4 fields found in shop.items"), log);

                // without a licence, Move Up is refused and nothing moves
                tab.fieldList.select(2);
                tab.fieldList.notifyListeners(SWT.Selection, new Event());
                closeWhenShown(FeatureGuard.getName());
                assertFalse(tab.moveUpCommand.moveUp());
                assertEquals(List.of("_id", "name", "qty", "city"), names(tab));

                // behind the check: what the command runs once the licence allows it
                perform(tab, "performMoveUp");
                assertEquals(List.of("_id", "qty", "name", "city"), names(tab));
                perform(tab, "performMoveUp");
                perform(tab, "performUndo");
                assertEquals(List.of("_id", "qty", "name", "city"), names(tab));
                perform(tab, "performRedo");
                assertEquals(List.of("qty", "_id", "name", "city"), names(tab));
                // the first item cannot move up: nothing is recorded or logged
                assertEquals(false, perform(tab, "performMoveUp"));
                String[] lines = tab.getTabView().logEditor.getText().split(System.lineSeparator());
                assertEquals(5, lines.length);
                assertTrue(lines[1].endsWith("] (Field ID: qty) Move up") && lines[3].endsWith("] (Field ID: qty) Undo: Move up")
                        && lines[4].endsWith("] (Field ID: qty) Redo: Move up"), String.join("\n", lines));
            });
        }
    }

    @Test
    void undoTakesTheLatestMoveAndANewMoveDropsWhatWasUndone() {
        UndoHistory history = new UndoHistory();
        MaskingItem a = new MaskingItem(new BsonElement("a", new BsonInt32(1)));
        MaskingItem b = new MaskingItem(new BsonElement("b", new BsonInt32(1)));
        history.record(a);
        history.record(b);
        assertEquals(b, history.undo().get());
        assertEquals(a, history.undo().get());
        assertFalse(history.undo().isPresent());
        assertEquals(a, history.redo().get());
        history.record(b);
        assertFalse(history.redo().isPresent());
        assertEquals(b, history.undo().get());
    }

    private static List<String> names(DataMaskingTab tab) {
        return tab.getSession().getItems().stream().map(item -> item.getTarget().getName()).toList();
    }

    /**
     * Runs the command's step, then shows the items and log as the tab's buttons do.
     */
    private static Object perform(DataMaskingTab tab, String step) {
        Object result;
        try {
            Method method = tab.moveUpCommand.getClass().getDeclaredMethod(step);
            method.setAccessible(true);
            result = method.invoke(tab.moveUpCommand);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        tab.showItems();
        tab.getTabView().flush();
        return result;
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
}
