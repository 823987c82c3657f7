/*
 * Tests ProfilerService without a server. It covers the database-name check of getProfilingStatus,
 * generateCommand for operations other than queries, and computeRequiredPermissions, which builds
 * a byte bit mask from the privileges in the user's roles. The permissions helper subclasses
 * ConnectionEnvironment to return a chosen User and always asks about the database shop. user
 * wraps privileges in one role, and privilege builds one privilege with one action on a database
 * and collection resource.
 */
package t3.eldanex.gui.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import app.utils.connman.ConnectionEnvironment;
import t3.eldanex.gui.profiler.support.ProfilerPermissions;
import t3.utils.aw.roles.Privilege;
import t3.utils.aw.roles.PrivilegeAction;
import t3.utils.aw.roles.PrivilegeResource;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.User;

class ProfilerServiceTest {
    private final ProfilerService service = new ProfilerService();

    @Test
    void aBlankDatabaseNameIsRefused() {
        ConnectionEnvironment connection = new ConnectionEnvironment(UUID.randomUUID(), "local", null);
        // A name holding only whitespace counts as blank and is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.getProfilingStatus(connection, " "));
    }

    @Test
    void permissionsComeFromThePrivilegesOfTheUsersRoles() {
        // A null user gives full access, while a privilege on another database gives none.
        assertEquals(ProfilerPermissions.FULL_ACCESS, permissions(null));
        assertEquals(ProfilerPermissions.NO_ACCESS, permissions(user(privilege("other", "system.profile", "find"))));
        assertEquals(ProfilerPermissions.CAN_READ_PROFILE, permissions(user(privilege("shop", "system.profile", "find"))));
        // An empty database name matches any database and an empty collection matches the whole
        // database, so the two privileges give both bits, combined with OR.
        assertEquals(ProfilerPermissions.CAN_READ_PROFILE | ProfilerPermissions.CAN_ENABLE_PROFILER,
                permissions(user(privilege("", "system.profile", "find"), privilege("shop", "", "enableProfiler"))));
        // anyAction on the database resource gives full access, but on the collection items alone
        // it gives nothing.
        assertEquals(ProfilerPermissions.FULL_ACCESS, permissions(user(privilege("shop", "", "anyAction"))));
        assertEquals(ProfilerPermissions.NO_ACCESS, permissions(user(privilege("shop", "items", "anyAction"))));
    }

    @Test
    void operationsOtherThanQueriesGetARunCommandAndThoseWithoutACommandNone() {
        Document insert = new Document("op", "insert").append("command", new Document("insert", "items"));
        // The insert's command document is printed as JSON inside db.runCommand. An operation with
        // no command document gives an empty string.
        assertEquals("db.runCommand({\"insert\": \"items\"})", service.generateCommand(insert));
        assertEquals("", service.generateCommand(new Document("op", "command")));
    }

    private byte permissions(User user) {
        // The anonymous subclass returns the given user from getUserInfo, so no connection is
        // needed.
        ConnectionEnvironment connection = new ConnectionEnvironment(UUID.randomUUID(), "local", null) {
            @Override
            public User getUserInfo() {
                return user;
            }
        };
        return service.computeRequiredPermissions(connection, "shop");
    }

    private static User user(Privilege... privileges) {
        Role role = new Role("profiling", "admin");
        role.getPrivileges().addAll(List.of(privileges));
        User user = new User("ann", "admin");
        user.addRole(role);
        return user;
    }

    private static Privilege privilege(String database, String collection, String action) {
        Privilege privilege = new Privilege(PrivilegeResource.create(database, collection));
        privilege.setAttributes(List.of(new PrivilegeAction(action)));
        return privilege;
    }
}
