package t3.utils.docsview;

/**
 * How a tool's message is shown in its log.
 */
public enum LogLevel {
    /**
     * Two levels only; there is no error level.
     */
    NORMAL,
    WARNING
}
