package t3.utils.usage.bookmark.model;

/**
 * Where a saved query was opened from, as logged.
 */
public enum LogSource {
    /**
     * The only source of an opened query that is logged.
     */
    QUERY_MANAGER_DOUBLE_CLICK
}
