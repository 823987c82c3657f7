/*
 * Checks the data-masking tab from two sides. The first test opens the tab from the tree on a
 * collection of two documents and waits for their four field names. It checks that Move Up without
 * a licence shows the FeatureGuard dialog and moves nothing. It then calls the command's private
 * steps by reflection to check moving, undo, redo and the log. The second test checks UndoHistory
 * alone, as a stack whose redo side is cleared by each new record.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.waitUntil;
import static t3.eldanex.gui.ShellDriver.whenShown;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectCollection;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.BsonElement;
import org.bson.BsonInt32;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.FeatureGuard;

class DataMaskingTabTest {

    @Test
    void dataMaskingFromTheTreeRefusesWithoutLicenceAndBehindItMovesUndoesRedoesAndLogs(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            // The two documents share only _id, so the fields are the union in first-seen order:
            // _id, name, qty, city.
            client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "a").append("qty", 1));
            client.getDatabase("shop").getCollection("items").insertOne(new Document("city", "x"));
            ActiveConnection connection = connection(client, Map.of("shop", List.of("items")));

            MainWindowRun.run(controller -> {
                controller.getTree().addConnection(connection);
                selectCollection(controller.getTree());
                choose(controller.getTree(), "Data Masking");
                CTabItem tabItem = controller.getTabFolder().getSelection();
                assertEquals("Data Masking: items", tabItem.getText());
                DataMaskingTab tab = (DataMaskingTab) tabItem.getControl();
                // Fields are gathered while the event loop runs. The wait keeps it running and
                // fails after ten seconds if the count never reaches four.
                waitUntil(10000, () -> tab.fieldList.getItemCount() == 4);
                assertEquals(List.of("_id", "name", "qty", "city"), names(tab));
                String log = tab.getTabView().logEditor.getText();
                // Each log line begins with a timestamp, so only its end is compared.
                assertTrue(log.endsWith(" [INFO] 4 fields found in shop.items"), log);

                // without a licence, Move Up is refused and nothing moves
                tab.fieldList.select(2);
                // select does not fire SWT listeners, so the Selection event is sent by hand to
                // let the tab react to qty being selected.
                tab.fieldList.notifyListeners(SWT.Selection, new Event());
                // The licence dialog runs its own event loop inside moveUp, so its close is
                // scheduled before moveUp is called and runs from that loop; otherwise moveUp
                // would not return.
                whenShown(FeatureGuard.getName(), Shell::close);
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
                // Five lines: the field count, two moves, the undo and the redo; the refused Move
                // Up and the move at the top added none.
                assertEquals(5, lines.length);
                assertTrue(lines[1].endsWith("] (Field ID: qty) Move up") && lines[3].endsWith("] (Field ID: qty) Undo: Move up")
                        && lines[4].endsWith("] (Field ID: qty) Redo: Move up"), String.join("\n", lines));
            });
        }
    }

    @Test
    void undoTakesTheLatestMoveAndANewMoveDropsWhatWasUndone() {
        // Records a then b. Undo yields b, then a, then nothing. Redo gives a back. Recording b
        // again clears what was left to redo, and undo then returns that b.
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

    /**
     * Field names in the session's current order, which is what the moves change.
     */
    private static List<String> names(DataMaskingTab tab) {
        return tab.getSession().getItems().stream().map(item -> item.getTarget().getName()).toList();
    }

    /**
     * Runs the command's step, then shows the items and log as the tab's buttons do.
     */
    private static Object perform(DataMaskingTab tab, String step) {
        Object result;
        try {
            // The steps are parameterless private methods of the command's class; calling them
            // directly skips the licence check that moveUp runs.
            Method method = tab.moveUpCommand.getClass().getDeclaredMethod(step);
            method.setAccessible(true);
            result = method.invoke(tab.moveUpCommand);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The log assertions read the editor text, so the view is refreshed after every step,
        // including a step that returns false.
        tab.showItems();
        tab.getTabView().flush();
        return result;
    }
}
