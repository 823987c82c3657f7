package t3.sqlnosql.tosql;

import t3.sqlnosql.SqlFormat;

/**
 * The column types a migration maps document fields to, each with its name in every SQL dialect.
 */
public enum SqlType {
    /**
     * Arguments go in the constructor's order: MySQL, PostgreSQL, Oracle, Sybase, DB2. Swapping
     * two arguments silently swaps dialects.
     */
    VARCHAR("VARCHAR(255)", "VARCHAR(255)", "VARCHAR2(255)", "VARCHAR(255)", "VARCHAR(255)"),
    TEXT("LONGTEXT", "TEXT", "CLOB", "TEXT", "CLOB"),
    INTEGER("INT", "INTEGER", "NUMBER(10)", "INT", "INTEGER"),
    BIGINT("BIGINT", "BIGINT", "NUMBER(19)", "BIGINT", "BIGINT"),
    DOUBLE("DOUBLE", "DOUBLE PRECISION", "BINARY_DOUBLE", "FLOAT", "DOUBLE"),
    DECIMAL("DECIMAL(38,10)", "NUMERIC(38,10)", "NUMBER(38,10)", "DECIMAL(38,10)", "DECIMAL(31,10)"),
    BOOLEAN("BOOLEAN", "BOOLEAN", "NUMBER(1)", "BIT", "BOOLEAN"),
    TIMESTAMP("DATETIME(3)", "TIMESTAMP(3)", "TIMESTAMP(3)", "DATETIME", "TIMESTAMP(3)"),
    BINARY("LONGBLOB", "BYTEA", "BLOB", "IMAGE", "BLOB");

    private final String mySql;
    private final String postgreSql;
    private final String oracle;
    private final String sybase;
    private final String db2;

    SqlType(String mySql, String postgreSql, String oracle, String sybase, String db2) {
        this.mySql = mySql;
        this.postgreSql = postgreSql;
        this.oracle = oracle;
        this.sybase = sybase;
        this.db2 = db2;
    }

    /**
     * The type as the dialect writes it in CREATE TABLE, e.g. DOUBLE PRECISION for PostgreSQL.
     */
    public String toNativeSqlType(SqlFormat format) {
        // MYSQL, MARIADB and any format not listed get the MySQL name.
        switch (format) {
        case POSTGRESQL:
            return postgreSql;
        case ORACLE:
            return oracle;
        case SYBASE:
            return sybase;
        case DB2:
            return db2;
        default:
            return mySql;
        }
    }
}
