package t3.utils.sqlexport.model;

/**
 * How the SQL of a migration is written.
 */
public class SqlOptions {
    /**
     * Kept as given, so changes to the format settings show through here.
     */
    private final FormatSettings formatSettings;

    public SqlOptions(FormatSettings formatSettings) {
        this.formatSettings = formatSettings;
    }

    public FormatSettings getFormatSettings() {
        return formatSettings;
    }
}
