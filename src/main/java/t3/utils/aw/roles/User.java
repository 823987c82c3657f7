/*
 * Holds a user's name, identifier, description, an attached KeyedDocument and two role lists.
 * roles is checked for duplicates with Role.matches, while roleAssignments takes whatever is
 * added. collectDatabaseNames and hasResource scan the extra privileges of every assignment. copy
 * and copyFrom deep-copy both role lists but share the same document object.
 */
package t3.utils.aw.roles;

import com.google.common.base.Strings;

import app.utils.document.KeyedDocument;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class User {

    private String name;
    private String description;
    private String identifier;
    private List roles = new ArrayList();
    private List roleAssignments = new ArrayList();
    private KeyedDocument document = new KeyedDocument();

    public User() {
        this("", "");
    }

    public User(String username) {
        this(username, "");
    }

    public User(String username, String identifier) {
        this.name = username;
        this.identifier = identifier;
    }

    public String getName() {
        // Null reads as the empty string here, while matches() compares the stored field directly.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List list) {
        // Stores a new list holding the given roles, so later changes to the caller's list don't
        // reach this user. The roles themselves are shared.
        roles = new ArrayList(list);
    }

    public void addRole(Role role) {
        if (containsRole(role) == false) {
            // Stores the given object itself, whereas addRoles stores copies.
            roles.add(role);
        }
    }

    public void addRoles(List list) {
        for (Object obj : list) {
            Role role = (Role) obj;
            if (containsRole(role) == false) {
                // Copies, so the user's role is independent of the caller's. Because roles grows
                // as the loop runs, a role listed twice in the input is added once.
                Role addrole = role.copy();
                roles.add(addrole);
            }
        }
    }

    public boolean containsRole(Role rolecontains) {
        for (Object obj : roles) {
            Role role = (Role) obj;
            if (role.matches(rolecontains) == true) return true;
        }
        return false;
    }

    public void removeRole(Role role) {
        final int rolesSize = roles.size();
        // Reading the size once works because the method returns right after its single removal.
        // Only the first matching role is removed.
        for (int roleindex = 0; roleindex < rolesSize; ++roleindex) {
            if (((Role) roles.get(roleindex)).matches(role) == true) {
                roles.remove(roleindex);
                return;
            }
        }
    }

    public void removeRoles(List list) {
        for (Object obj : list) {
            removeRole((Role) obj);
        }
    }

    public Role findRole(String role, String id) {
        for (Object obj : roles) {
            Role r = (Role) obj;
            boolean match = r.getName().equals(role);
            // An empty id matches by name alone, so findRole("admin", "") returns the first role
            // named admin whatever its identifier. id must not be null.
            if (!id.isEmpty()) {
                match &= r.getIdentifier().equals(id);
            }
            if (match) return r;
        }
        return null;
    }

    public List getRoleAssignments() {
        return roleAssignments;
    }

    public void setRoleAssignments(List list) {
        roleAssignments = new ArrayList(list);
    }

    public void addRoleAssignment(Role role) {
        // No duplicate check here, unlike addRole.
        roleAssignments.add(role);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public KeyedDocument getDocument() {
        return document;
    }

    public void setDocument(KeyedDocument doc) {
        document = doc;
    }

    public void copyFrom(User copy) {
        identifier = copy.identifier;
        name = copy.name;
        description = copy.description;
        // Clears and refills the existing lists rather than replacing them, so list references
        // handed out earlier see the new contents.
        roles.clear();
        for (Object obj : copy.getRoles()) {
            Role role = (Role) obj;
            roles.add(role.copy());
        }

        roleAssignments.clear();
        for (Object obj : copy.getRoleAssignments()) {
            Role role = (Role) obj;
            roleAssignments.add(role.copy());
        }
        // The document is shared, not copied, so both users see any change to it.
        document = copy.document;
    }

    public User copy() {
        User copy = new User();
        copy.copyFrom(this);
        return copy;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void collectDatabaseNames(List names) {
        for (Object obja : roleAssignments) {
            Role assignment = (Role) obja;
            for (Object objb : assignment.getExtraPrivileges()) {
                Privilege p = (Privilege) objb;
                String dbname = p.getResource().getDatabase();
                // Skips null or empty database names and names already present, so each database
                // is added once. The caller's list is appended to, not cleared.
                if (!Strings.isNullOrEmpty(dbname) && names.contains(dbname) == false) {
                    names.add(dbname);
                }
            }
        }
    }

    public boolean hasResource(String db, String coll) {
        for (Object obja : roleAssignments) {
            Role assignment = (Role) obja;
            for (Object objb : assignment.getExtraPrivileges()) {
                Privilege p = (Privilege) objb;
                PrivilegeResource res = p.getResource();
                // Needs an exact match on both values, so hasResource("db1", "") is true only for
                // a privilege whose collection is empty.
                if (res.getDatabase().equals(db) && res.getCollection().equals(coll)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean matches(User user) {
        // Same test as Role.matches: name and identifier must both be equal.
        return name.equals(user.name) && identifier.equals(user.identifier);
    }

    public static Image getIcon() {
        return IconRegistry.getImage(IconType.UserColor);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
