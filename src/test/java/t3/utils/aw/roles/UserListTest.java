/*
 * Checks that UserList finds users by role name alone or by a role's name and database, returns
 * its own list when given no role, and groups role names to their databases. It also checks that a
 * User holds each role once, removes a role by name and database, and still finds a role by name
 * when an empty database is passed.
 */
package t3.utils.aw.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UserListTest {

    @Test
    void usersAreFoundByRoleNameAloneOrByNameAndDatabase() {
        // Alice holds read on shop and bob holds read on sales, so the name "read" matches both
        // users but read@sales matches only bob.
        User alice = user("alice", new Role("read", "shop"), new Role("app", "shop"));
        User bob = user("bob", new Role("read", "sales"));
        UserList users = new UserList();
        users.addUser(alice);
        users.addUser(bob);

        assertEquals(List.of(alice, bob), users.findUsersByRoleName("read"));
        assertEquals(List.of(bob), users.filterByRole(new Role("read", "sales")));
        // The app role exists only on shop, so app@sales matches no user.
        assertEquals(List.of(), users.filterByRole(new Role("app", "sales")));
        // A null role returns the very same list object that getUsers gives, not a filtered copy.
        assertSame(users.getUsers(), users.filterByRole(null));
        // Identifiers are grouped per role name: read maps to both sales and shop because each
        // user brings one.
        assertEquals(Map.of("app", Set.of("shop"), "read", Set.of("sales", "shop")), users.getRoleIdentifiers());
    }

    @Test
    void aRoleIsHeldOnceAndMatchedByNameAndDatabase() {
        User alice = user("alice", new Role("read", "shop"));
        // Read@shop is already held and is not added again, so one existing role plus read@sales
        // gives 2.
        alice.addRoles(List.of(new Role("read", "shop"), new Role("read", "sales")));
        assertEquals(2, alice.getRoles().size());
        alice.removeRoles(List.of(new Role("read", "shop")));
        assertEquals(List.of("read@sales"), alice.getRoles().stream().map(r -> r.getName() + "@" + r.getIdentifier()).toList());
        // With an empty database, the lookup by name still finds the one read role left, the one
        // on sales.
        assertEquals("sales", alice.findRole("read", "").getIdentifier());
    }

    private static User user(String name, Role... roles) {
        // Every user built here gets the same second constructor argument, so only the roles
        // differ between users.
        User user = new User(name, "shop");
        user.setRoles(List.of(roles));
        return user;
    }
}
