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
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.aw.roles.Privilege;
import t3.utils.aw.roles.Resource2;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.RoleSource;
import t3.utils.mongoaccess.MongoAccessManager;

class RolesTabTest {

    @Test
    void manageRolesOpensTheRolesTabWhoseLicenceCheckRefusesAndBehindItListsTheRoles(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "pen"));
            client.getDatabase("shop").runCommand(new Document("createRole", "auditor").append("roles", List.of("read"))
                    .append("privileges", List.of()));
            MainWindowRun.run(controller -> {
                List<String> refusal = closeNextDialog();
                controller.getTree().addConnection(connection(client, Map.of("shop", List.of("items"))));
                selectDatabase(controller.getTree());
                choose(controller.getTree(), "Manage Roles...");
                CTabItem item = controller.getTabFolder().getSelection();
                assertEquals("Roles (shop)", item.getText());
                RolesTab tab = (RolesTab) item.getControl();
                assertTrue(refusal.contains("User and role management needs a licence, and no licence is installed."), refusal.toString());
                assertEquals(0, tab.rolesTable.getItemCount());

                // behind the check: the read that loadRoles makes, for "Only User-Defined Roles"
                List<Role> read = new ArrayList<>();
                tab.roleService.fetchRolesAsync(tab.getContext(), "shop", false, true, roles -> {
                    read.addAll(roles);
                    return null;
                }, Assertions::fail);
                waitUntil(10000, () -> !read.isEmpty());
                assertEquals(1, read.size());
                assertEquals("auditor", read.get(0).getName());
                assertEquals(RoleSource.USER, read.get(0).getSource());
                assertEquals("read", read.get(0).getSubRoles().get(0).getName());
            });
        }
    }

    @Test
    void aPastedRoleMovesToTheTabsDatabaseUnderANameNotTakenThere() {
        Shell shell = new Shell(Display.getDefault());
        try {
            RolesTab tab = new RolesTab(shell, null, null, new MongoAccessManager(), "target", null);
            Role app = role("app", "source", Resource2.create("source", "orders"));
            app.getSubRoles().add(new Role("read", "source"));
            List<Role> existing = List.of(new Role("app", "target"));
            List<String> newNames = new ArrayList<>();
            Role first = app.copy();
            tab.reassignDatabase(first, "target");
            tab.makeNameUnique(first, existing, newNames);
            Role second = app.copy();
            tab.reassignDatabase(second, "target");
            tab.makeNameUnique(second, existing, newNames);

            assertEquals("Copy_of_app", first.getName());
            assertEquals("Copy_of_Copy_of_app", second.getName());
            assertEquals("target", first.getIdentifier());
            assertEquals("target", first.getPrivileges().get(0).getResource().getDatabase());
            assertEquals("orders", first.getPrivileges().get(0).getResource().getCollection());
            assertEquals("target", first.getSubRoles().get(0).getIdentifier());
            assertEquals("source", app.getPrivileges().get(0).getResource().getDatabase());

            // a role of admin keeps its privileges on other databases
            Role ops = role("ops", "admin", Resource2.create("admin", "jobs"));
            ops.getPrivileges().add(new Privilege(Resource2.create("sales", "orders")));
            tab.reassignDatabase(ops, "target");
            assertEquals("target", ops.getPrivileges().get(0).getResource().getDatabase());
            assertEquals("sales", ops.getPrivileges().get(1).getResource().getDatabase());
        } finally {
            shell.dispose();
        }
    }

    private static Role role(String name, String database, Resource2 resource) {
        Role role = new Role(name, database);
        role.setSource(RoleSource.USER);
        role.getPrivileges().add(new Privilege(resource));
        return role;
    }
}
