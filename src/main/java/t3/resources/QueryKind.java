package t3.resources;

/**
 * The kinds of saved query and the folders that hold them.
 */
public enum QueryKind {
    FOLDER("Folder", "folder"),
    SQL_QUERY("SQL Query", "SQL query"),
    SCRIPT("Shell Script", "shell script"),
    AGGREGATION("Aggregation Query", "aggregation query"),
    COLLECTION("Collection Query", "collection query");

    private final String displayName;
    private final String text;

    QueryKind(String displayName, String text) {
        this.displayName = displayName;
        this.text = text;
    }

    /**
     * The name as a title, e.g. "Shell Script".
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The name under which a kind is kept in saved state.
     */
    public String getSpecificTypeString() {
        // The constant's name is what gets saved, so renaming a constant breaks loading saved
        // state; the display texts are not saved here.
        return name();
    }

    /**
     * The name within a sentence, e.g. "shell script".
     */
    @Override
    public String toString() {
        return text;
    }
}
