/*
 * Checks that Manage Users opens a users tab for the selected database and that the licence check
 * refuses every toolbar button, against a MongoStandIn with one role and one user. Each refusal is
 * captured by closeNextDialog, registered before the click. After that, the test calls the tab's
 * own methods directly: it reads, creates, renames, grants, revokes and drops users. After each
 * call it waits until the table rows match. rows() turns the table into "name: roles" strings and
 * user() picks the User behind a row by name, so every step is checked through the table.
 */
package t3.eldanex.gui.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.waitUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectDatabase;
import static t3.eldanex.gui.roles.AccessTestSupport.closeNextDialog;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.User;

class UsersTabTest {

    @Test
    void manageUsersRefusesWithoutALicenceAndBehindTheCheckListsAddsRenamesGrantsRevokesAndDrops(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            MongoDatabase shop = client.getDatabase("shop");
            shop.getCollection("items").insertOne(new Document("name", "pen"));
            // auditor has no roles or privileges of its own; it is only granted to alice later.
            shop.runCommand(new Document("createRole", "auditor").append("roles", List.of()).append("privileges", List.of()));
            // alice starts with read only, which gives the first expected row.
            shop.runCommand(new Document("createUser", "alice").append("pwd", "a").append("roles", List.of("read")));
            MainWindowRun.run(controller -> {
                List<String> refusal = closeNextDialog();
                controller.getTree().addConnection(connection(client, Map.of("shop", List.of("items"))));
                selectDatabase(controller.getTree());
                choose(controller.getTree(), "Manage Users...");
                CTabItem item = controller.getTabFolder().getSelection();
                assertEquals("Users (shop)", item.getText());
                UsersTab tab = (UsersTab) item.getControl();
                assertTrue(refusal.contains("User and role management needs a licence, and no licence is installed."), refusal.toString());
                // Each button gets its own closeNextDialog, since one registration handles only
                // the next dialog.
                for (String button : List.of("Add...", "Edit...", "Drop", "Grant Roles...", "Revoke Roles...", "Refresh")) {
                    List<String> refused = closeNextDialog();
                    click(tab, button);
                    // The button name is the failure message, so a failing button is named.
                    assertEquals(refusal, refused, button);
                }
                // Nothing was loaded while refused.
                assertEquals(0, tab.usersViewer.getTable().getItemCount());

                // behind the check: the read that refresh makes
                tab.readUsers();
                // The tab updates asynchronously, so each check polls for up to ten seconds until
                // the rows match.
                waitUntil(10000, () -> rows(tab).equals(List.of("alice: read@shop")));

                User bob = new User("bob", "shop");
                bob.setDescription("b");
                bob.setRoles(List.of(new Role("readWrite", "shop")));
                // Rows come back in name order, so bob lands after alice.
                tab.createUser(bob);
                waitUntil(10000, () -> rows(tab).equals(List.of("alice: read@shop", "bob: readWrite@shop")));

                // the server cannot rename a user: it is dropped and created anew
                User robert = bob.copy();
                robert.setName("robert");
                // The second argument is the old name, so the tab knows which user to replace.
                tab.updateUser(robert, "bob");
                waitUntil(10000, () -> rows(tab).equals(List.of("alice: read@shop", "robert: readWrite@shop")));

                tab.grantRoles(List.of(user(tab, "alice")), List.of(new Role("auditor", "shop")));
                // Only row 0 is checked, which is alice's row, with auditor added after read.
                waitUntil(10000, () -> rows(tab).get(0).equals("alice: read@shop, auditor@shop"));
                tab.revokeRoles(Map.of(user(tab, "alice"), List.of(new Role("read", "shop"))));
                waitUntil(10000, () -> rows(tab).get(0).equals("alice: auditor@shop"));
                // Reads alice back from the server, so the revoke is confirmed beyond what the
                // table shows.
                Document alice = shop.runCommand(new Document("usersInfo", "alice")).getList("users", Document.class).get(0);
                assertEquals(List.of(new Document("role", "auditor").append("db", "shop")), alice.get("roles"));

                // users dropped before the one the server refuses leave the table
                List<String> error = closeNextDialog();
                // robert exists and comes first; ghost was never created, so the server refuses
                // it.
                tab.dropUsers(List.of(user(tab, "robert"), new User("ghost", "shop")));
                // The error dialog is the sign that the drop has finished, so the test waits for
                // it before checking the rows.
                waitUntil(10000, () -> !error.isEmpty());
                assertEquals(List.of("alice: auditor@shop"), rows(tab));
                // The error texts are printed on failure to show what the dialog said.
                assertTrue(error.stream().anyMatch(text -> text.startsWith("Could not drop the user ghost")), error.toString());
            });
        }
    }

    private static List<String> rows(UsersTab tab) {
        // Column 0 holds the user's name and column 1 the roles, joined as "name: roles".
        return Arrays.stream(tab.usersViewer.getTable().getItems())
                .map((TableItem row) -> row.getText(0) + ": " + row.getText(1)).toList();
    }

    private static User user(UsersTab tab, String name) {
        // Each row's data is the User object behind it; orElseThrow fails the test when no row has
        // that name.
        return Arrays.stream(tab.usersViewer.getTable().getItems()).map(row -> (User) row.getData())
                .filter(user -> user.getName().equals(name)).findFirst().orElseThrow();
    }
}
