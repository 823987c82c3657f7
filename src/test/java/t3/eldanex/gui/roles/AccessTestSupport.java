package t3.eldanex.gui.roles;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

import com.mongodb.client.MongoClient;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.tree.Node;

/**
 * The connection tree, dialogs and waiting, as the roles and users tests use them.
 */
final class AccessTestSupport {
    private AccessTestSupport() {
    }

    static ActiveConnection connection(MongoClient client, String database) {
        ConnectionConfig config = new ConnectionConfig();
        config.setId(UUID.randomUUID());
        config.setName("local");
        ActiveConnection connection = new ActiveConnection(config, client, null, null, false);
        connection.setDatabases(Map.of(database, List.of("items")));
        return connection;
    }

    /**
     * Shows the connection in the tree and picks the menu item on its (only) database.
     */
    static void choose(GuiController controller, ActiveConnection connection, String item) {
        controller.getTree().addConnection(connection);
        Tree tree = controller.getTree().getViewer().getTree();
        controller.getTree().getViewer().setSelection(new StructuredSelection((Node) tree.getItem(0).getItem(0).getData()));
        tree.getMenu().notifyListeners(SWT.Show, new Event());
        for (MenuItem menuItem : tree.getMenu().getItems()) {
            if (menuItem.getText().equals(item)) {
                menuItem.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Closes the next dialog that opens; the list receives its texts.
     */
    static List<String> closeNextDialog() {
        List<String> texts = new ArrayList<>();
        Display display = Display.getDefault();
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && shell.getParent() != null) {
                        collect(shell, texts);
                        shell.close();
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
        return texts;
    }

    private static void collect(Composite parent, List<String> texts) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label) {
                texts.add(((Label) child).getText());
            } else if (child instanceof Composite) {
                collect((Composite) child, texts);
            }
        }
    }

    static void waitUntil(BooleanSupplier done) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
