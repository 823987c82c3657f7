package t3.eldanex.gui;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;

import com.mongodb.client.MongoClient;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.server.ReplicaSetMember;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.eldanex.gui.tree.Node;

/**
 * Puts connections to the MongoDB stand-in into the connection tree, selects their nodes and
 * chooses the tree's menu items.
 */
public final class TreeDriver {
    private TreeDriver() {
    }

    /**
     * An open connection named "local" through the client, whose tree shows the databases with
     * their collections.
     */
    public static ActiveConnection connection(MongoClient client, Map<String, List<String>> databases) {
        ConnectionConfig config = new ConnectionConfig();
        config.setName("local");
        // The connection uses the given client directly; its settings carry only the name.
        ActiveConnection connection = new ActiveConnection(config, client, null, null, false);
        // The tree's databases and collections come from this map, in the order of each list.
        connection.setDatabases(databases);
        return connection;
    }

    /**
     * The same, with the stand-in's address in its settings, for the programs that a job starts and
     * that connect by themselves.
     */
    public static ActiveConnection connection(MongoStandIn server, MongoClient client, Map<String, List<String>> databases) {
        ActiveConnection connection = connection(client, databases);
        connection.getConfig().setReplicaSetMembers(new ReplicaSetMember[] { new ReplicaSetMember("localhost", server.getPort()) });
        return connection;
    }

    /**
     * Selects the first database of the tree's first connection.
     */
    public static void selectDatabase(ConnectionTree tree) {
        // Item 0 is the first connection and its item 0 is the first database. Selecting through
        // the viewer notifies its selection listeners.
        tree.getViewer().setSelection(new StructuredSelection(tree.getViewer().getTree().getItem(0).getItem(0).getData()));
    }

    /**
     * Selects the first collection of the first database of the tree's first connection.
     */
    public static void selectCollection(ConnectionTree tree) {
        Node database = (Node) tree.getViewer().getTree().getItem(0).getItem(0).getData();
        tree.getViewer().setSelection(new StructuredSelection(database.getChildren().get(0)));
    }

    /**
     * Opens the tree's menu on the selected node and chooses the item.
     */
    public static void choose(ConnectionTree tree, String item) {
        Menu menu = tree.getViewer().getTree().getMenu();
        // Sends Show first, as opening the menu would, so its listeners act for the selected node
        // before an item is chosen.
        menu.notifyListeners(SWT.Show, new Event());
        ShellDriver.choose(menu, item);
    }
}
