package t3.eldanex.gui.profiler.support;

/**
 * The fields of a profiled operation that the operations table shows, in its column order.
 */
public enum ProfileField {
    /**
     * Declaration order is the table's column order; the names are the keys of the fields in each
     * row's document.
     */
    TS("ts", "Time"),
    OP("op", "Operation"),
    NS("ns", "Namespace"),
    MILLIS("millis", "Duration (ms)"),
    PLAN_SUMMARY("planSummary", "Plan"),
    /**
     * Not a field of the server's entry: the shell command the program writes for it.
     */
    GENERATED_COMMAND("generatedCommand", "Command");

    private final String fieldName;
    private final String title;

    ProfileField(String fieldName, String title) {
        this.fieldName = fieldName;
        this.title = title;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTitle() {
        return title;
    }
}
