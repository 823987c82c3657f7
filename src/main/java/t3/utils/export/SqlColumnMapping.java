package t3.utils.export;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;

import app.utils.document.CommandField;
import app.utils.document.FieldType;
import t3.sqlnosql.tosql.SqlType;

/**
 * The column a document field becomes: its name and SQL type. The defaults come from the field's
 * path and from the types its values had in the documents read, which the field holds as a
 * {@link Multiset} of {@link FieldType}s.
 */
public class SqlColumnMapping {
    /**
     * Types that widen into one another when a field holds several of them, instead of falling
     * back to TEXT.
     */
    private static final Set<SqlType> NUMBERS = EnumSet.of(SqlType.INTEGER, SqlType.BIGINT, SqlType.DOUBLE, SqlType.DECIMAL);

    public String name;
    public SqlType type;

    /**
     * The column of a field: named by its path with "_" between the parts ("size.w" gives
     * "size_w"), typed by its values.
     */
    public SqlColumnMapping(CommandField field) {
        // The weights only order the types; defaultType counts each type present once, however
        // often it occurred.
        this(field.getPath().replace('.', '_'),
                defaultType(getWeightedTypes(field).stream().map(Map.Entry::getKey).toList()));
    }

    private SqlColumnMapping(String name, SqlType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The types the field's values had, with how often, the most frequent first; empty when the
     * field was not read from documents.
     */
    public static List<Map.Entry<FieldType, Integer>> getWeightedTypes(CommandField field) {
        // The attribute is stored under Multiset.class as a multiset of FieldType, as ExportPanel
        // counts it. A field without it gives an empty list.
        return ((Optional<Multiset<FieldType>>) field.findAttribute(Multiset.class))
                .map(counts -> Multisets.copyHighestCountFirst(counts).entrySet().stream()
                        .map(entry -> Map.entry(entry.getElement(), entry.getCount()))
                        .toList())
                .orElse(List.of());
    }

    /**
     * The column type for values of these types: the type of each if they agree, the widest number
     * for numbers of several kinds, else text. Nulls do not count.
     */
    public static SqlType defaultType(List<FieldType> types) {
        // An EnumSet, so types that map to the same SQL type count once: OBJECT_ID and UUID
        // together give just VARCHAR.
        Set<SqlType> kinds = EnumSet.noneOf(SqlType.class);
        types.stream().filter(type -> type != FieldType.NULL && type != FieldType.UNDEFINED)
                .forEach(type -> kinds.add(sqlType(type)));
        // Examples: [NUMBER_INT, NULL] gives INTEGER. [NUMBER_INT, NUMBER_LONG] gives BIGINT.
        // [NUMBER_INT, STRING] gives TEXT. An empty list, or only nulls, gives TEXT.
        if (kinds.size() == 1) {
            return kinds.iterator().next();
        }
        if (!kinds.isEmpty() && NUMBERS.containsAll(kinds)) {
            // DECIMAL wins over DOUBLE, and DOUBLE over BIGINT. INTEGER mixed with any other
            // number becomes at least BIGINT.
            return kinds.contains(SqlType.DECIMAL) ? SqlType.DECIMAL
                    : kinds.contains(SqlType.DOUBLE) ? SqlType.DOUBLE : SqlType.BIGINT;
        }
        return SqlType.TEXT;
    }

    private static SqlType sqlType(FieldType type) {
        switch (type) {
        case OBJECT_ID:
        case UUID:
        case SYMBOL:
            return SqlType.VARCHAR;
        case NUMBER_INT:
            return SqlType.INTEGER;
        case NUMBER_LONG:
            return SqlType.BIGINT;
        case NUMBER:
            return SqlType.DOUBLE;
        case NUMBER_DECIMAL:
            return SqlType.DECIMAL;
        case BOOLEAN:
            return SqlType.BOOLEAN;
        case DATE:
        case TIMESTAMP:
            return SqlType.TIMESTAMP;
        case BINARY:
            return SqlType.BINARY;
        // Strings, subdocuments, arrays and any type not listed become TEXT.
        default:
            return SqlType.TEXT;
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        // Stored by constant name, so renaming a SqlType constant stops fromMap from reading saved
        // mappings.
        map.put("type", type.name());
        return map;
    }

    /**
     * The type must be a SqlType name: valueOf throws IllegalArgumentException for an unknown name
     * and NullPointerException for a missing one.
     */
    public static SqlColumnMapping fromMap(Map map) {
        return new SqlColumnMapping((String) map.get("name"), SqlType.valueOf((String) map.get("type")));
    }
}
