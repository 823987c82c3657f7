package t3.utils.gui.dialogs;

/**
 * The answers to whether unsaved changes to a query are saved before its editor closes.
 */
public enum SaveChoice {
    /**
     * askSave maps its buttons to these in order: Save, Don't Save, Cancel.
     */
    SAVE_AS_QUERY, DONT_SAVE, CANCEL
}
