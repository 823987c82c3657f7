package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * The text of a log line and the field or document it is about.
 */
public class LogMessage {
    private final LogMode logMode;
    private final String id;
    private final String message;

    private LogMessage(LogMode logMode, String id, String message) {
        this.logMode = logMode;
        this.id = id;
        this.message = message;
    }

    /**
     * An action done on a field, logged with the field's name as its id.
     */
    public static LogMessage create(String action, String targetName) {
        // The action becomes the message text and the target name the id.
        return new LogMessage(LogMode.LOG_WITH_FIELD_ID, targetName, action);
    }

    public static LogMessage fromText(String text) {
        // Plain lines carry no id; getId returns null for them.
        return new LogMessage(LogMode.PLAIN, null, text);
    }

    public LogMode getLogMode() {
        return logMode;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
