/*
 * Drives the connection manager through its dialogs as a user would, with a temporary home so
 * saved connections and profiles can be read back afterwards. Each step registers a whenOpen
 * callback before the click that opens the dialog; the callback finds fields by their labels,
 * fills them and presses buttons. The first test creates, edits, duplicates and deletes
 * connections, then reloads them through ConnectionStore and a new ProfileManager. The second test
 * tries a closed port and a wrong password before the right one, then checks the tree's databases,
 * refresh and disconnect.
 */
package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.button;
import static t3.eldanex.gui.ShellDriver.choose;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.pumpUntil;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.ShellDriver;
import t3.eldanex.gui.profile.CredentialProfile;
import t3.eldanex.gui.profiles.service.manager.ProfileManager;
import t3.eldanex.gui.store.CredentialRepository;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.utils.JsonFileStorage;
import t3.utils.connman.store.ConnectionStore;

/**
 * The connection jobs as a user does them: File > Connect... opens the connection manager, whose
 * dialogs are driven by their buttons.
 */
class ConnectionManagerTest {

    @Test
    void managesConnectionsAndKeepsThemWithTheirCredentialProfile(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        // Records what the members field holds after the deployment change, for the assertion made
        // outside the UI run.
        final List<String> typed = new ArrayList<>();
        MainWindowRun.run(controller -> inManager(manager -> {
            // The name dialog is told apart from the manager, which must not match, by its title
            // and its OK button.
            whenOpen(s -> s != manager && "New Connection".equals(s.getText()) && button(s, "OK") != null,
                    name -> { texts(name).get(0).setText("Office"); click(name, "OK"); });
            // Registered before New..., so it acts on the editor that opens once the name dialog
            // closes.
            whenOpen(s -> button(s, "Test Connection") != null, editor -> {
                // A half-typed line, which cannot be read yet, stays as typed when the deployment changes.
                setField(editor, "Members (host:port, one a line):", "db1:");
                final Combo deployment = (Combo) field(editor, "Deployment:");
                // select sends no event, so a Selection event is fired by hand to make the editor
                // react to the new deployment.
                deployment.select(1);
                deployment.notifyListeners(SWT.Selection, new Event());
                typed.add(((Text) field(editor, "Members (host:port, one a line):")).getText());
                // db2 has no port; the saved hosts below show the default 27017 filled in.
                setField(editor, "Members (host:port, one a line):", "db1:27018\ndb2");
                click(editor, "Save");
            });
            click(manager, "New...");

            whenOpen(s -> "New Connection from URI".equals(s.getText()), uri -> {
                // A two-host URI; the connection it makes is listed under its first host,
                // h1:27018, which the delete step below selects.
                texts(uri).get(0).setText("mongodb://ann:secret@h1:27018,h2/?replicaSet=rs0");
                click(uri, "OK");
            });
            whenOpen(s -> button(s, "Test Connection") != null, editor -> click(editor, "Save"));
            click(manager, "From URI...");

            // Duplicate opens the editor on a copy of Office. The tunnel and profile set there
            // belong to the copy, saved as Office (1).
            select(manager, "Office");
            whenOpen(s -> button(s, "Test Connection") != null, editor -> {
                ((Button) find(editor, Button.class, b -> ((Button) b).getText().startsWith("Connect through"))).setSelection(true);
                setField(editor, "Credential profile:", "jump");
                setField(editor, "SSH host:", "bastion");
                setField(editor, "SSH user:", "tunnel");
                setField(editor, "SSH password:", "pw");
                click(editor, "Save");
            });
            click(manager, "Duplicate");

            select(manager, "h1:27018");
            whenOpen(s -> "Delete Connection".equals(s.getText()), confirm -> click(confirm, "OK"));
            click(manager, "Delete");
            // Closing the manager ends the steps and lets the menu action return.
            click(manager, org.eclipse.jface.dialogs.IDialogConstants.CLOSE_LABEL);
        }));

        final Map<String, ConnectionConfig> saved = new ConnectionStore().load().stream()
                .collect(Collectors.toMap(ConnectionConfig::getName, c -> c, (a, b) -> a));
        assertEquals(List.of("db1:"), typed);
        // db2 gained the default port 27017, while db1 kept 27018.
        assertEquals(List.of("db1:27018", "db2:27017"), saved.get("Office").getHosts());
        assertFalse(saved.containsKey("h1:27018"));
        final ConnectionConfig copy = saved.get("Office (1)");
        assertTrue(copy.usesSshTunnel());

        // A new start reads the profile from its file and gives it to the connection again.
        final JsonFileStorage storage = JsonFileStorage.getInstance();
        // A fresh ProfileManager over the two JSON files under .3T reads back what the run saved.
        final ProfileManager profiles = assertDoesNotThrow(() -> new ProfileManager(
                new CredentialRepository(storage, home.resolve(".3T/ssh-credential-profiles.json")),
                storage, home.resolve(".3T/ssh-credential-links.json")));
        final CredentialProfile profile = profiles.findProfile(copy.getId());
        assertEquals("jump", profile.getName());
        assertEquals("bastion:22", profile.getServerDescription().toString());
        // A copy with the SSH user blanked; promptMissing returns false, and the user and password
        // come back from the linked profile.
        final ConnectionConfig connecting = new ConnectionConfig(copy);
        connecting.getSsh().setUsername("");
        assertFalse(ConnectionConfig.promptMissing(connecting, null, null));
        assertEquals("tunnel", connecting.getSshUsername());
        assertEquals("pw", connecting.getSsh().getSshPassword().reveal());
    }

    @Test
    void signsInConnectsShowsTheDatabasesInTheTreeRefreshesAndDisconnects(@TempDir Path home) throws IOException {
        System.setProperty("user.home", home.toString());
        // The port is bound and released at once, so nothing listens on it when the editor
        // connects.
        final int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("qty", 1));
            // Creates a root user for the editor's password sign-in to fail and then succeed
            // against.
            client.getDatabase("admin").runCommand(new Document("createUser", "ann").append("pwd", "secret").append("roles", List.of("root")));
            final List<String> timedOut = new ArrayList<>();
            final List<String> refusal = new ArrayList<>();
            MainWindowRun.run(controller -> {
                final ConnectionTree tree = controller.getTree();
                inManager(manager -> {
                    whenOpen(s -> s != manager && "New Connection".equals(s.getText()) && button(s, "OK") != null,
                            name -> { texts(name).get(0).setText("Stand-in"); click(name, "OK"); });
                    whenOpen(s -> button(s, "Test Connection") != null, editor -> {
                        setField(editor, "Members (host:port, one a line):", "localhost:" + closed);
                        // Allows 400 looks instead of whenOpen's 200, giving the connection time
                        // to time out.
                        ShellDriver.whenOpen(s -> s.getText().startsWith("Connecting to") && button(s, "Close") != null, 400, progress -> {
                            final Label error = ShellDriver.find(progress, Label.class);
                            final Button close = button(progress, "Close");
                            // Maps the Close button's bounds into the progress shell's coordinates
                            // to test that it lies wholly inside the client area.
                            final Rectangle bounds = progress.getDisplay().map(close.getParent(), progress, close.getBounds());
                            // The label counts as whole when its height is at least what its text
                            // needs at its width; together with the bounds check this picks the
                            // shown: or cut: prefix.
                            final boolean whole = error.getSize().y >= error.computeSize(error.getSize().x, SWT.DEFAULT).y;
                            timedOut.add((whole && bounds.equals(bounds.intersection(progress.getClientArea())) ? "shown: " : "cut: ")
                                    + error.getText());
                            click(progress, "Close");
                        });
                        click(editor, "Test Connection");
                        setField(editor, "Members (host:port, one a line):", "localhost:" + server.getPort());
                        setField(editor, "Mechanism:", "SCRAM-SHA-256");
                        setField(editor, "User name:", "ann");
                        setField(editor, "Password:", "wrong");
                        button(editor, "Save the password").setSelection(true);
                        whenOpen(s -> s.getText().startsWith("Connecting to") && button(s, "Close") != null, progress -> {
                            refusal.addAll(ShellDriver.labels(progress));
                            click(progress, "Close");
                        });
                        click(editor, "Test Connection");
                        setField(editor, "Password:", "secret");
                        click(editor, "Save");
                    });
                    click(manager, "New...");
                    select(manager, "Stand-in");
                    click(manager, "Connect");
                });
                // The list holds a message only if the progress dialog appeared; otherwise get(0)
                // fails.
                assertTrue(timedOut.get(0).startsWith("shown: Could not connect: Timed out"), timedOut.toString());
                assertEquals(List.of("Could not connect: Authentication failed."), refusal);
                final ConnectionConfig config = tree.getOpenConnections().iterator().next();
                assertEquals("Stand-in", config.getName());
                assertTrue(tree.isOpen(config.getId()));
                // Only shop is listed, not admin, where the user was created.
                assertEquals(List.of("shop"), items(tree.getViewer().getTree().getItems()[0]));

                client.getDatabase("school").getCollection("pupils").insertOne(new Document("name", "Bo"));
                final TreeItem node = tree.getViewer().getTree().getItems()[0];
                tree.refresh((t3.eldanex.gui.tree.Node) node.getData());
                // The refresh finishes asynchronously, so the UI is pumped for up to 10000 ms
                // until two databases show.
                assertTrue(pumpUntil(10000, () -> items(tree.getViewer().getTree().getItems()[0]).size() == 2));
                assertEquals(List.of("school", "shop"), items(tree.getViewer().getTree().getItems()[0]));

                tree.disconnect((t3.eldanex.gui.tree.Node) tree.getViewer().getTree().getItems()[0].getData());
                assertFalse(tree.isOpen(config.getId()));
                // Disconnecting removes the connection's node from the tree entirely.
                assertEquals(0, tree.getViewer().getTree().getItemCount());
            });
        }
    }

    // ---- driving the program's windows ----

    /**
     * Opens File > Connect... and hands the connection manager to the steps.
     */
    private static void inManager(Consumer<Shell> steps) {
        // The manager is recognised by its From URI... button; the callback is set first because
        // the menu click does not return until the manager closes.
        whenOpen(s -> button(s, "From URI...") != null, steps);
        // Picks the first menu of the main shell's menu bar, then its entry by the label with its
        // & mnemonic.
        choose(GuiController.getShell().getMenuBar().getItem(0).getMenu(), "&Connect...");
    }

    /**
     * Runs the action on the first visible shell that matches, once there is one; fails after 200
     * looks.
     */
    private static void whenOpen(Predicate<Shell> wanted, Consumer<Shell> action) {
        ShellDriver.whenOpen(wanted, 200, action);
    }

    private static List<String> items(TreeItem item) {
        return Arrays.stream(item.getItems()).map(TreeItem::getText).toList();
    }

    /**
     * Depth-first search: each child is tested before its own children, and the first match wins.
     * Returns null when nothing matches.
     */
    private static Control find(Composite parent, Class<?> type, Predicate<Control> wanted) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && wanted.test(child)) {
                return child;
            }
            if (child instanceof Composite) {
                final Control found = find((Composite) child, type, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Text> texts(Shell shell) {
        final List<Text> texts = new ArrayList<>();
        // The predicate adds each Text and returns false, since add returns true, so the search
        // visits all of them and collects them in tree order.
        find(shell, Text.class, t -> !texts.add((Text) t));
        return texts;
    }

    /**
     * Fills the text or combo that follows its label.
     */
    private static void setField(Shell shell, String label, String value) {
        final Control next = field(shell, label);
        if (next instanceof Combo) {
            ((Combo) next).setText(value);
        } else {
            ((Text) next).setText(value);
        }
    }

    /**
     * The text or combo that follows its label.
     */
    private static Control field(Shell shell, String label) {
        // If no label has exactly this text, found is null and the next line throws.
        final Control found = find(shell, Label.class, l -> ((Label) l).getText().equals(label));
        final List<Control> siblings = Arrays.asList(found.getParent().getChildren());
        // The field is the label's next sibling, so the dialog must keep each label directly
        // before its control.
        final Control next = siblings.get(siblings.indexOf(found) + 1);
        // A plain Composite after the label wraps the field, so its first child is taken. Combo is
        // itself a Composite, hence the exclusion.
        return next instanceof Composite && !(next instanceof Combo) ? ((Composite) next).getChildren()[0] : next;
    }

    private static void select(Shell manager, String name) {
        final Table table = (Table) find(manager, Table.class, t -> true);
        for (int i = 0; i < table.getItemCount(); i++) {
            if (table.getItem(i).getText(0).equals(name)) {
                // setSelection sends no event, so a Selection event carrying the row is sent for
                // the manager's listeners.
                table.setSelection(i);
                final Event event = new Event();
                event.item = table.getItem(i);
                table.notifyListeners(SWT.Selection, event);
                return;
            }
        }
        // Fails the test when no row's first column equals the name.
        throw new AssertionError("No connection " + name);
    }
}
