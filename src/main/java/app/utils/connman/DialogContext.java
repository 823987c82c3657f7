package app.utils.connman;

/**
 * Where the connection manager dialog was opened from.
 */
public enum DialogContext {
    /**
     * The only value: the dialog was opened from the File menu.
     */
    FILE_MENU
}
