/*
 * Holds an action's name and a description that can change. Equality, hash code and string form
 * all use only the name, so two actions that differ only in description are the same key in sets
 * and maps.
 */
package t3.utils.aw.roles;

import java.util.Objects;

/**
 * An action that a privilege allows on its resource, e.g. "find". Actions are equal by name.
 */
public class PrivilegeAction {
    private final String name;
    private String description = "";

    public PrivilegeAction(String name) {
        this.name = name;
    }

    public PrivilegeAction(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        // A subclass instance can be equal too, and Objects.equals makes two null names equal.
        return o instanceof PrivilegeAction && Objects.equals(name, ((PrivilegeAction) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
