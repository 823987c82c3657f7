package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * What a log line names in front of its message: nothing, a field or a document.
 */
public enum LogMode {
    /**
     * Each LogMessage carries one mode; PLAIN lines have null ids.
     */
    PLAIN, LOG_WITH_FIELD_ID, LOG_WITH_DOC_ID
}
