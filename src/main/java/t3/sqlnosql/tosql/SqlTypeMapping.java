package t3.sqlnosql.tosql;

/**
 * A SQL type that columns can be given, as a type registry holds it.
 */
public class SqlTypeMapping {
    private final SqlType type;

    /**
     * Null is accepted, and getType then returns null.
     */
    public SqlTypeMapping(SqlType type) {
        this.type = type;
    }

    public SqlType getType() {
        return type;
    }
}
