package app.sharing;

/**
 * What to do with a resource copied into a folder that holds one of the same name.
 */
public enum ConflictAction {
    KEEP_EXISTING("Keep the existing resource", "Keep the existing resources", "Keep the existing folder"),
    OVERWRITE_ALL("Overwrite it with your version", "Overwrite them with your versions", "Replace the existing folder with yours"),
    SAVE_AS_COPIES("Save your version as a copy", "Save your versions as copies", "Save your folder as a copy");

    private final String text;
    private final String textMultiple;
    private final String textFolder;

    /**
     * The three texts are for one resource, for several resources at once, and for a folder.
     */
    ConflictAction(String text, String textMultiple, String textFolder) {
        this.text = text;
        this.textMultiple = textMultiple;
        this.textFolder = textFolder;
    }

    public String getTextToDisplay() {
        return text;
    }

    /**
     * The choice made for all of several resources at once.
     */
    public String getTextToDisplayMultiple() {
        return textMultiple;
    }

    public String getTextToDisplayFolder() {
        return textFolder;
    }

    /**
     * The choices offered for each resource.
     */
    public static ConflictAction[] getValues() {
        // The values come in declared order, so KEEP_EXISTING is first; values() returns a new
        // array on each call.
        return values();
    }
}
