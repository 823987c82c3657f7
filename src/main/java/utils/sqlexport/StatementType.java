/*
 * Kinds of SQL statement used as offset keys, each carrying its SQL keyword text for display.
 */
package utils.sqlexport;

public enum StatementType
{
    CREATE_TABLE("CREATE TABLE"),
    ALTER_TABLE("ALTER TABLE"),
    DROP_TABLE("DROP TABLE"),
    INSERT_INTO("INSERT INTO")
    ;

    private final String displayName;

    private StatementType(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }
}
