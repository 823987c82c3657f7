/*
 * Models a named role with an identifier, a source, direct and extra privileges, and two lists of
 * nested roles. Two roles count as the same when both name and identifier are equal. The sub-role
 * add, remove and contains operations use that test rather than object identity. copy and clone
 * build a deep copy: privileges are cloned and nested roles are copied recursively.
 */
package t3.utils.aw.roles;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;

public class Role implements Cloneable {
    private String name;
    private String identifier;

    /**
     * Defaults to UNKNOWN, and getIcon picks the custom icon only for USER.
     */
    private RoleSource source = RoleSource.UNKNOWN;
    private List privileges = new ArrayList();
    private List extraPrivileges = new ArrayList();
    private List subRoles = new ArrayList(0);
    private List inheritedRoles = new ArrayList(0);

    public Role(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public Role() {
        this("", "");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public RoleSource getSource() {
        return source;
    }

    public void setSource(RoleSource source) {
        this.source = source;
    }

    public Role copy() {
        Role role = new Role();
        copyTo(role);
        return role;
    }

    public void copyTo(Role copy) {
        try {
            copy.name = name;
            copy.identifier = identifier;
            copy.source = source;
            // Each list is rebuilt rather than shared, so editing the copy's lists or their
            // privileges leaves this role unchanged.
            copy.privileges = new ArrayList(privileges.size());
            for (Object obj : privileges) {
                copy.privileges.add(((Privilege) obj).clone());
            }
            copy.extraPrivileges = new ArrayList(extraPrivileges.size());
            for (Object obj : extraPrivileges) {
                copy.extraPrivileges.add(((Privilege) obj).clone());
            }
            copy.inheritedRoles = new ArrayList(inheritedRoles.size());
            for (Object obj : inheritedRoles) {
                // Recurses through copy(), so the nested roles must not lead back to a role
                // already being copied, or the recursion never ends.
                copy.inheritedRoles.add(((Role) obj).copy());
            }
            copy.subRoles = new ArrayList(subRoles.size());
            for (Object obj : subRoles) {
                copy.subRoles.add(((Role) obj).copy());
            }
        }
        catch (CloneNotSupportedException ex) {

        }

    }

    public List<Privilege> getPrivileges() {
        return privileges;
    }

    public void setExtraPrivileges(List extraPrivileges) {
        this.extraPrivileges = extraPrivileges;
    }

    public List<Role> getSubRoles() {
        return subRoles;
    }

    /**
     * A role already present by name and identifier is skipped, so an input with duplicates adds
     * each one once. The given object is stored, not a copy.
     */
    public void addSubRoles(List list) {
        for (Object obj : list) {
            Role role = (Role) obj;
            if (!containsSubRole(role)) {
                subRoles.add(role);
            }
        }
    }

    public void removeSubRoles(List list) {
        for (Object obj : list) {
            Role role = (Role) obj;
            // Only the first match for each input role is removed. Removing by index inside the
            // loop works because the break leaves the loop right after.
            for (int index = 0; index < subRoles.size(); ++index) {
                if (((Role) subRoles.get(index)).matches(role) == true) {
                    subRoles.remove(index);
                    break;
                }
            }
        }
    }

    public boolean containsSubRole(Role rolecontains) {
        for (Object obj : subRoles) {
            Role role = (Role) obj;
            if (role.matches(rolecontains) == true) return true;
        }
        return false;
    }

    public List<Role> getInheritedRoles() {
        return inheritedRoles;
    }

    public List<Privilege> getExtraPrivileges() {
        return extraPrivileges;
    }

    /**
     * Compares by value, and a null argument never matches. This role's name and identifier must
     * be non-null, as equals is called on them.
     */
    public boolean matches(Role role) {
        if (role == null) return false;
        return name.equals(role.name) && identifier.equals(role.identifier);
    }

    public Image getIcon() {
        switch (source) {
            case USER:
                return IconRegistry.getImage(IconType.RoleCustom);
            case BUILTIN:
            case UNKNOWN:
                return IconRegistry.getImage(IconType.Role);
            default:
                return IconRegistry.getImage(IconType.Role);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a deep copy built by copy().
        return this.copy();
    }
}
