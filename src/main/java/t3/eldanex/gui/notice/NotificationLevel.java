package t3.eldanex.gui.notice;

/**
 * How urgent a notice is; the banner colours it by level.
 */
public enum NotificationLevel {
    /**
     * NotificationBuilder uses INFO when no level is set.
     */
    INFO,
    HINT,
    WARNING,
    ERROR
}
