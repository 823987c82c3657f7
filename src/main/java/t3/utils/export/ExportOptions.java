package t3.utils.export;

/**
 * The options of an export as its options panel edits them: a name that replaces the default one
 * (null keeps the default) and one optional setting switched on or off.
 */
public class ExportOptions {
    /**
     * Null keeps the default name.
     */
    public String name;
    /**
     * Sets the panel's checkbox at first and follows it afterwards.
     */
    public boolean optionEnabled;
}
