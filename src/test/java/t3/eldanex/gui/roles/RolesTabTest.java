/*
 * Checks that Manage Roles opens a roles tab for the selected database, which the licence check
 * leaves empty, against a MongoStandIn holding one user-defined role. The refusal dialog's texts
 * are captured by closeNextDialog, registered before each action that opens a dialog. After the
 * refusal, the test calls the tab's role service directly to show which roles the tab would have
 * loaded. It then sends copy and paste keystrokes to the roles table and expects the same refusal
 * texts for each.
 */
package t3.eldanex.gui.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.waitUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectDatabase;
import static t3.eldanex.gui.roles.AccessTestSupport.closeNextDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.RoleSource;

class RolesTabTest {

    @Test
    void manageRolesOpensTheRolesTabWhoseLicenceCheckRefusesAndBehindItListsTheRoles(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        // Both the server and the client are closed when the test ends, in reverse order of
        // opening.
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "pen"));
            // auditor inherits the built-in read role, which the sub-role check later reads back.
            client.getDatabase("shop").runCommand(new Document("createRole", "auditor").append("roles", List.of("read"))
                    .append("privileges", List.of()));
            MainWindowRun.run(controller -> {
                // Registered before the action, so the licence dialog raised by opening the tab is
                // caught and its texts kept.
                List<String> refusal = closeNextDialog();
                controller.getTree().addConnection(connection(client, Map.of("shop", List.of("items"))));
                selectDatabase(controller.getTree());
                choose(controller.getTree(), "Manage Roles...");
                CTabItem item = controller.getTabFolder().getSelection();
                assertEquals("Roles (shop)", item.getText());
                RolesTab tab = (RolesTab) item.getControl();
                // The refusal list is printed on failure to show which texts the dialog really
                // had.
                assertTrue(refusal.contains("User and role management needs a licence, and no licence is installed."), refusal.toString());
                // Refused, so the tab shows no roles.
                assertEquals(0, tab.rolesTable.getItemCount());

                // behind the check: the read that loadRoles makes, for "Only User-Defined Roles"
                List<Role> read = new ArrayList<>();
                // The result arrives on a callback that returns null; fetch errors fail the test
                // through Assertions::fail.
                tab.roleService.fetchRolesAsync(tab.getContext(), "shop", false, true, roles -> {
                    read.addAll(roles);
                    return null;
                }, Assertions::fail);
                // The fetch runs asynchronously, so the test waits up to ten seconds for the
                // callback to fill the list.
                waitUntil(10000, () -> !read.isEmpty());
                assertEquals(1, read.size());
                assertEquals("auditor", read.get(0).getName());
                // Only the user-defined role comes back, marked with the USER source.
                assertEquals(RoleSource.USER, read.get(0).getSource());
                assertEquals("read", read.get(0).getSubRoles().get(0).getName());

                // copy and paste between tabs are refused too; behind the copy's check, the role it leaves
                List<String> copyRefusal = closeNextDialog();
                Event key = new Event();
                // MOD1 is Ctrl, or Command on macOS, so this KeyDown is the platform's copy
                // shortcut.
                key.stateMask = SWT.MOD1;
                key.keyCode = 'c';
                tab.rolesTable.notifyListeners(SWT.KeyDown, key);
                assertEquals(refusal, copyRefusal);
                // Puts the fetched role where a copy would have left it, so the paste has
                // something to work with.
                RolesTab.selectedUserRoles = read;
                // Closes the refusal raised by opening a second roles tab in the next step.
                closeNextDialog();
                choose(controller.getTree(), "Manage Roles...");
                List<String> pasteRefusal = closeNextDialog();
                // The same event is reused as paste and sent to the newly opened tab's table.
                key.keyCode = 'v';
                ((RolesTab) controller.getTabFolder().getSelection().getControl()).rolesTable.notifyListeners(SWT.KeyDown, key);
                assertEquals(refusal, pasteRefusal);
            });
        }
    }
}
