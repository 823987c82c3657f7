package t3.eldanex.gui.roles;

/**
 * Which roles a RolesTab lists, in the order of its filter combo.
 */
enum RoleFilter {
    /**
     * Keep the constants in the combo's order when adding or moving one.
     */
    ALL,
    USER,
    BUILTIN
}
