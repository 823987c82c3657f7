package t3.eldanex.gui.roles.dialog;

/**
 * What the role dialog is opened for, on servers from 2.6 on.
 */
public enum RoleDialogMode {
    /**
     * Each mode is meant only for servers from 2.6 on.
     */
    ADD_NEW_2_6,
    EDIT_2_6,
    VIEW_2_6
}
