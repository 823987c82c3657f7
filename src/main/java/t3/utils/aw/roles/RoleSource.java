/*
 * Origin of a role; Role.getIcon picks its icon from it.
 */
package t3.utils.aw.roles;

public enum RoleSource{
    BUILTIN,
    USER,
    UNKNOWN
}
