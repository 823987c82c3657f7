package t3.utils.eventbus;

/**
 * The kinds of usage events that the program logs on the {@link EventBus}.
 */
public enum EventType {
    /**
     * A banner was shown in the program (logInAppBannerShown), with its type and message as
     * parameters.
     */
    IN_APP_BANNER_SHOWN,
    /**
     * A connection was opened (logConnected).
     */
    CONNECTED,
    /**
     * The explain plan of a profiled query was opened (logQueryProfilerOpenExplainPlan).
     */
    QUERY_PROFILER_OPEN_EXPLAIN_PLAN,
    /**
     * The full JSON of a profiled operation was opened (logQueryProfilerOpenViewFullJson).
     */
    QUERY_PROFILER_OPEN_VIEW_FULL_JSON,
    /**
     * A saved query was opened (logBookmarkApplied).
     */
    BOOKMARK_APPLIED,
    /**
     * The edit of a saved query was opened (logEditBookmarkOpenedAndBookmarkEdited).
     */
    EDIT_BOOKMARK_OPENED,
    /**
     * The quick share of a resource was opened (logQuickShareInvitationOpened).
     */
    QUICK_SHARE_OPENED,
    /**
     * A quick share was sent, or failed (logOnQuickShareInvitationSent).
     */
    QUICK_SHARE_SENT,
    /**
     * The making of a shared folder ended (logCreateNewSharedFolderFinished).
     */
    SHARED_FOLDER_CREATED
}
