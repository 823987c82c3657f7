package t3.utils.usage.bookmark.model;

/**
 * How a saved query was opened. The ordinals of the first two are the return codes of the open
 * dialog: opened in a new tab (OK) or not opened (Cancel).
 */
public enum OpenMode {
    /**
     * Order matters: NEW_TAB and NOT_OPENED must keep ordinals 0 and 1, the dialog's OK and Cancel
     * codes.
     */
    NEW_TAB, NOT_OPENED, BOOKMARK_MANAGER;

    /**
     * @throws IllegalArgumentException when no mode has the ordinal
     */
    public static OpenMode fromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            throw new IllegalArgumentException("No open mode " + ordinal);
        }
        return values()[ordinal];
    }
}
