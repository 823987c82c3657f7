package t3.utils.usage.bookmark.model;

/**
 * The buttons whose use with saved queries is logged.
 */
public enum ButtonId {
    /**
     * A single value: only this button's use is logged.
     */
    QUERIES_QUICK_EDIT_BUTTON
}
