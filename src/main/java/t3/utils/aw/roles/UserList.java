/*
 * Keeps an ordered list of users and answers queries over it. It filters by role, finds a user by
 * name, and groups role identifiers by role name.
 */
package t3.utils.aw.roles;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserList {

    protected List users = new ArrayList();

    public UserList() {
    }

    public void copyFrom(UserList other) {
        // Shares the other list object instead of copying it, so adds and removes through either
        // UserList affect both.
        users = other.users;
    }

    public void addUser(User user) {
        users.add(user);
    }

    public List<User> getUsers() {
        return users;
    }

    public List filterByRole(Role role) {
        // With no role or an empty role name, the live users list itself is returned rather than a
        // copy.
        if (role == null || role.getName().isEmpty()) return users;
        final ArrayList list = new ArrayList();
        for (Object obj : users) {
            User user = (User) obj;
            boolean found = user.findRole(role.getName(), role.getIdentifier()) != null;
            if (found) list.add(user);
        }
        return list;
    }

    public User findUser(String name) {
        for (Object obj : users) {
            User user = (User) obj;
            if (Objects.equals(user.getName(), name)) {
                return user;
            }
        }
        return null;
    }

    public List findUsersByRoleName(String role) {
        // The empty identifier makes User.findRole match on the role name alone.
        return filterByRole(new Role(role, ""));
    }

    public boolean removeUser(User user) {
        // User does not override equals, so this removes by object identity, not by matches().
        return users.remove(user);
    }

    public SortedMap getRoleIdentifiers() {
        // Maps each role name to a sorted set of its identifiers across all users, and duplicate
        // identifiers collapse. For example, users holding admin with ids a, b and a give admin ->
        // [a, b].
        SortedMap tree = new TreeMap();
        for (Object obj : users) {
            User user = (User) obj;
            for (Object objb : user.getRoles()) {
                Role role = (Role) objb;
                SortedSet set = (SortedSet) tree.get(role.getName());
                if (set == null) {
                    set = new TreeSet();
                    tree.put(role.getName(), set);
                }
                set.add(role.getIdentifier());
            }
        }
        return tree;
    }
}
