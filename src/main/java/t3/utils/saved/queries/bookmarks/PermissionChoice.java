package t3.utils.saved.queries.bookmarks;

/**
 * The answer to whether a change to a shared query may go ahead.
 */
public enum PermissionChoice {
    /**
     * PROCEED also answers for a private query, which is never asked about.
     */
    PROCEED, CANCEL
}
