package t3.utils.sqlexport.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.google.common.io.BaseEncoding;

import utils.sqlexport.StatementType;
import t3.sqlnosql.SqlFormat;

/**
 * One SQL statement, held as the text between its values and the values. It is run with the
 * values as parameters ({@link #getSql()}, {@link #getParameters()}) and written to a script with
 * them as literals of its dialect ({@link #toSqlString()}).
 */
public class SqlStatement {
    private final StatementType type;
    private final SqlFormat format;
    /**
     * There is always exactly one more part than parameters. The constructor adds the first part,
     * and each value call adds one parameter and one part.
     */
    private final List<String> parts = new ArrayList<>();
    private final List<Object> parameters = new ArrayList<>();

    public SqlStatement(StatementType type, SqlFormat format, String text) {
        this.type = type;
        this.format = format;
        parts.add(text);
    }

    public StatementType getType() {
        return type;
    }

    /**
     * Adds a value and the text that follows it.
     */
    public SqlStatement value(Object value, String following) {
        parameters.add(value);
        parts.add(following);
        return this;
    }

    /**
     * The statement with a "?" for each value.
     */
    public String getSql() {
        // ("INSERT INTO t VALUES (", then value(1, ", "), then value("a", ")")) gives "INSERT INTO
        // t VALUES (?, ?)".
        return String.join("?", parts);
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public String toSqlString() {
        // Relies on the parts/parameters rule above: part i + 1 follows parameter i.
        StringBuilder sql = new StringBuilder(parts.get(0));
        for (int i = 0; i < parameters.size(); i++) {
            sql.append(literal(parameters.get(i))).append(parts.get(i + 1));
        }
        return sql.toString();
    }

    /**
     * The value as a literal of the dialect: strings quoted with their quotes doubled (and, for
     * MySQL and MariaDB, their backslashes), times in UTC, bytes in hex.
     */
    String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            // Oracle and Sybase get 1 and 0; other dialects get TRUE and FALSE.
            return format.isOracle() || format.isSybase() ? ((Boolean) value ? "1" : "0") : value.toString().toUpperCase();
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation: 1E+3 is written as 1000. This is checked
            // before Number because BigDecimal.toString can use an exponent.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Date) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe. The
            // output has millisecond precision, e.g. 2000-01-01 00:00:00.000.
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "TIMESTAMP '" + time.format((Date) value) + "'";
        }
        if (value instanceof byte[]) {
            String hex = BaseEncoding.base16().encode((byte[]) value);
            // Bytes {0x0A, 0xFF} become 0AFF: decode('0AFF', 'hex') for PostgreSQL and X'0AFF' for
            // the others.
            return format == SqlFormat.POSTGRESQL ? "decode('" + hex + "', 'hex')" : "X'" + hex + "'";
        }
        String text = value.toString();
        if (format.isMySqlLike()) {
            // MySQL-like dialects treat a backslash as an escape, so it is doubled: a\b becomes
            // 'a\\b'.
            text = text.replace("\\", "\\\\");
        }
        // O'Brien becomes 'O''Brien'.
        return "'" + text.replace("'", "''") + "'";
    }
}
