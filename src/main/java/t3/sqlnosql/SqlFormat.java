package t3.sqlnosql;

import java.util.Arrays;
import java.util.List;

/**
 * The SQL dialects a migration writes: how identifiers are quoted and how a server of the kind is
 * reached over JDBC.
 */
public enum SqlFormat {
    /**
     * MySQL and MariaDB both use the MariaDB driver's URL and backtick quotes.
     */
    MYSQL("MySQL", "`", "jdbc:mariadb://", 3306),
    MARIADB("MariaDB", "`", "jdbc:mariadb://", 3306),
    POSTGRESQL("PostgreSQL", "\"", "jdbc:postgresql://", 5432),
    ORACLE("Oracle", "\"", "jdbc:oracle:thin:@//", 1521),
    SYBASE("Sybase", "\"", "jdbc:sybase:Tds:", 5000),
    DB2("DB2", "\"", "jdbc:db2://", 50000);

    private final String displayName;
    private final String quote;
    private final String jdbcPrefix;
    private final int defaultPort;

    SqlFormat(String displayName, String quote, String jdbcPrefix, int defaultPort) {
        this.displayName = displayName;
        this.quote = quote;
        this.jdbcPrefix = jdbcPrefix;
        this.defaultPort = defaultPort;
    }

    /**
     * The formats an export can be written in.
     */
    public static List<SqlFormat> availableExportFormats() {
        // In declaration order; values() makes a fresh array each call, and the list's size is
        // fixed.
        return Arrays.asList(values());
    }

    /**
     * The formats a migration to SQL writes; each has its own registry of SQL types.
     */
    public static List<SqlFormat> availableMigrationExportFormats() {
        // The same list as for exports, so every format needs a column in SqlType.
        return availableExportFormats();
    }

    /**
     * The format by its constant's name or its display name, in any case.
     */
    public static SqlFormat fromString(String text) {
        // Matches the constant's name or the display name ignoring case, so "postgresql" and
        // "PostgreSQL" both give POSTGRESQL. Null or unknown text throws IllegalArgumentException.
        return Arrays.stream(values())
                .filter(format -> format.name().equalsIgnoreCase(text) || format.displayName.equalsIgnoreCase(text))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown SQL format: " + text));
    }

    public boolean isOracle() {
        return this == ORACLE;
    }

    public boolean isSybase() {
        return this == SYBASE;
    }

    public boolean isDB2() {
        return this == DB2;
    }

    public boolean isMySqlLike() {
        return this == MYSQL || this == MARIADB;
    }

    /**
     * Whether the dialect takes IF EXISTS / IF NOT EXISTS in DROP and CREATE TABLE.
     */
    public boolean hasIfExists() {
        // False for Oracle, Sybase and DB2.
        return isMySqlLike() || this == POSTGRESQL;
    }

    /**
     * The identifier in the dialect's quotes, a quote inside it doubled, e.g. "order" or `order`.
     */
    public String quote(String identifier) {
        // Doubling the quote keeps it inside the identifier: a"b becomes "a""b".
        return quote + identifier.replace(quote, quote + quote) + quote;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public String jdbcUrl(String host, int port, String database) {
        return jdbcPrefix + host + ":" + port + "/" + database;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
