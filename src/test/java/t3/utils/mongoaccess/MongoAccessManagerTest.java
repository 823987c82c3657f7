package t3.utils.mongoaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ConnectionEnvironment;
import stubs.mongo.MongoStandIn;
import t3.utils.aw.roles.Privilege;
import t3.utils.aw.roles.PrivilegeAction;
import t3.utils.aw.roles.PrivilegeResource;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.RoleSource;

class MongoAccessManagerTest {
    private static MongoStandIn server;
    private static MongoClient client;
    private static ConnectionEnvironment connection;
    /**
     * JUnit builds a new instance for each test method by default, so each test gets its own
     * manager.
     */
    private final MongoAccessManager manager = new MongoAccessManager();

    @BeforeAll
    static void start() {
        server = MongoStandIn.start(0);
        client = MongoClients.create(server.getUri());
        // Inserting a document creates shop, so roles can be created there, unlike on "nowhere"
        // below.
        client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "pen"));
        connection = new ConnectionEnvironment(UUID.randomUUID(), "local", client);
    }

    @AfterAll
    static void stop() {
        client.close();
        server.close();
    }

    @Test
    void aRoleIsReadBackWithItsSourcePrivilegesAndInheritedRoles() throws Exception {
        Role auditor = new Role("auditor", "shop");
        auditor.getPrivileges().add(privilege(PrivilegeResource.create("shop", "items"), "find"));
        auditor.getPrivileges().add(privilege(PrivilegeResource.createCluster(), "listDatabases"));
        auditor.getSubRoles().add(new Role("read", "shop"));
        manager.createRoleOnServer(connection, auditor);

        // With the third argument true, the list also holds built-in roles such as read.
        List<Role> all = manager.getRoles(connection, "shop", true, true);
        assertEquals(RoleSource.BUILTIN, find(all, "read").getSource());
        Role read = find(manager.getRoles(connection, "shop", false, true), "auditor");
        assertEquals(RoleSource.USER, read.getSource());
        // Privileges come back in the order they were added: the items collection first, the
        // cluster second.
        Privilege items = read.getPrivileges().get(0);
        assertEquals("shop", items.getResource().getDatabase());
        assertEquals("items", items.getResource().getCollection());
        PrivilegeAction find = (PrivilegeAction) items.getAttributes().get(0);
        assertEquals("find", find.getName());
        assertEquals("Query the collections of the resource.", find.getDescription());
        assertTrue(read.getPrivileges().get(1).getResource().isCluster());
        assertEquals("read", read.getInheritedRoles().get(0).getName());
        // inherited privileges hold those of read, on the whole database
        assertTrue(read.getExtraPrivileges().stream().anyMatch(p -> p.getResource().getCollection().isEmpty()
                && p.getAttributes().contains(new PrivilegeAction("listCollections"))));

        // An unknown database lists no roles, and creating a role there fails with a message about
        // the missing database.
        assertEquals(List.of(), manager.getRoles(connection, "nowhere", true, true));
        Exception missing = assertThrows(RuntimeException.class, () -> manager.createRoleOnServer(connection, new Role("x", "nowhere")));
        assertTrue(missing.getMessage().contains("which does not exist on the target server"), missing.getMessage());
    }

    @Test
    void anUpdatedRoleIsStoredAndADropStopsAtTheFirstRoleTheServerRefuses() throws Exception {
        Role temp = new Role("temp", "shop");
        manager.createRoleOnServer(connection, temp);
        temp.getPrivileges().add(privilege(PrivilegeResource.create("shop", ""), "insert"));
        CompletableFuture<Role> updated = new CompletableFuture<>();
        // Runnable::run as the executor runs the callbacks on the calling thread; updated.get()
        // then waits for the outcome and rethrows any error.
        manager.updateRoleAsync(connection, temp, updated::complete, (role, error) -> updated.completeExceptionally(error), Runnable::run);
        updated.get();
        // The update stores the new insert privilege on the whole shop database, given by an empty
        // collection name.
        assertEquals(List.of(new PrivilegeAction("insert")),
                find(manager.getRoles(connection, "shop", false, true), "temp").getPrivileges().get(0).getAttributes());

        CompletableFuture<String> dropped = new CompletableFuture<>();
        // Roles are dropped in list order. temp goes first; ghost does not exist, so the failure
        // callback gets the roles already dropped, the refused role and the error, and the drop
        // stops there.
        manager.dropRolesAsync(connection, List.of(temp, new Role("ghost", "shop")), roles -> dropped.complete("all dropped"),
                (done, failed, error) -> dropped.complete(names(done) + " then " + failed.getName() + ": " + error.getMessage().contains("RoleNotFound")),
                Runnable::run);
        assertEquals("[temp] then ghost: true", dropped.get());
        // temp is no longer listed after the drop.
        assertFalse(names(manager.getRoles(connection, "shop", false, false)).contains("temp"));
    }

    @Test
    void theActionsOfferedAreThoseOfTheServersVersion() {
        List<String> offered = names(manager.listAvailablePrivileges(connection));
        assertEquals("5.0.0", connection.getServerVersion().toString());
        // Server 5.0.0 is offered these actions, and resync is left out because it is offered only
        // before 4.2.
        assertTrue(offered.containsAll(List.of("find", "dropConnections", "anyAction")));
        // offered from 2.6 until the server reaches 4.2
        assertFalse(offered.contains("resync"));
    }

    private static Privilege privilege(PrivilegeResource resource, String action) {
        Privilege privilege = new Privilege(resource);
        privilege.getAttributes().add(new PrivilegeAction(action));
        return privilege;
    }

    private static Role find(List<Role> roles, String name) {
        return roles.stream().filter(role -> role.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            // Only roles and privilege actions are named here; any other item fails the cast.
            names.add(item instanceof Role ? ((Role) item).getName() : ((PrivilegeAction) item).getName());
        }
        return names;
    }
}
