package t3.utils.sqlexport.mongomappings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import app.utils.document.CommandField;
import app.utils.document.KeyedDocument;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.convert.DocumentConverter;
import t3.utils.export.SqlColumnMapping;
import t3.utils.export.fieldtree.SqlFieldTreeEntry;
import t3.utils.sqlexport.model.FormatSettings;
import t3.utils.sqlexport.model.PlanUnit;
import t3.utils.sqlexport.model.SqlOptions;
import t3.utils.sqlexport.model.TableRef;
import t3.utils.sqlexport.model.TargetSettings;

/**
 * How the documents of a collection become the rows of one table: a column for each checked
 * field of the field tree, with the column's name and type.
 */
public class CollectionMapping {
    /**
     * Relaxed mode writes numbers as plain JSON numbers rather than typed wrappers.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private final SqlFieldTreeEntry fields;
    private final TargetSettings targetSettings;
    private String tableName;
    private DropMode dropMode = DropMode.NO_DROP;
    /**
     * Parallel to the target's columns: paths.get(i) is the document path read for column i. reset
     * rebuilds both together.
     */
    private final List<String> paths = new ArrayList<>();

    public CollectionMapping(SqlFieldTreeEntry fields, String tableName, SqlFormat format) {
        this.fields = fields;
        this.tableName = tableName;
        targetSettings = new TargetSettings(new SqlOptions(new FormatSettings(format)));
        // Called here so the table and columns exist from the start.
        reset();
    }

    public SqlFieldTreeEntry getFields() {
        return fields;
    }

    public TargetSettings getTargetSettings() {
        return targetSettings;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public DropMode getDropMode() {
        return dropMode;
    }

    public void setDropMode(DropMode dropMode) {
        this.dropMode = dropMode;
    }

    /**
     * Takes the table and its columns from the field tree as it is now, and forgets the record
     * session of an earlier run.
     */
    public void reset() {
        // Later changes to the field tree have no effect until reset runs again. Columns follow
        // the order of getCheckedEntries.
        paths.clear();
        List<SqlColumnMapping> columns = new ArrayList<>();
        for (Object checked : fields.getCheckedEntries()) {
            SqlFieldTreeEntry entry = (SqlFieldTreeEntry) checked;
            paths.add(entry.getPath());
            columns.add(entry.getColumnMapping());
        }
        targetSettings.setTable(new TableRef(tableName), columns);
        // Any session bound by an earlier run is dropped.
        targetSettings.setSession(null);
    }

    public void bindSession(SqlRecordSession session) {
        targetSettings.setSession(session);
    }

    /**
     * The row of the document, held by the session until a statement is planned for it. A field
     * the document lacks is NULL.
     */
    public PlanUnit createUnit(SqlRecordSession session, KeyedDocument document) {
        List<Object> values = new ArrayList<>();
        List<SqlColumnMapping> columns = targetSettings.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            // resolve returning null means the document lacks the field.
            CommandField field = document.resolve(paths.get(i));
            values.add(field == null ? null : toSqlValue(DocumentConverter.toValue(field), columns.get(i).type));
        }
        // The row keeps the TableRef made by the last reset.
        PlanUnit unit = new PlanUnit(document.getValueByKey(), targetSettings.getTable(), values);
        session.add(unit);
        return unit;
    }

    /**
     * The value as the column type holds it; a value that does not fit the type is NULL. In a
     * text column, ids are their hex or text form and other values (subdocuments, arrays...) JSON.
     */
    static Object toSqlValue(Object value, SqlType type) {
        // Converted before the null check because NaN and infinite values become null here.
        if (value instanceof Decimal128) {
            value = ((Decimal128) value).isFinite() ? ((Decimal128) value).bigDecimalValue() : null;
        }
        if (value == null) {
            return null;
        }
        switch (type) {
        case INTEGER:
        case BIGINT:
            if (value instanceof Boolean) {
                // A boolean in an integer column becomes 1 or 0.
                return (Boolean) value ? 1L : 0L;
            }
            // Fractions are truncated: 2.9 becomes 2.
            return value instanceof Number ? (Object) ((Number) value).longValue() : null;
        case DOUBLE:
            return value instanceof Number && Double.isFinite(((Number) value).doubleValue()) ? ((Number) value).doubleValue() : null;
        case DECIMAL:
            // The finite check comes first because new BigDecimal("NaN") would throw. Double text
            // such as "1.0E10" is accepted.
            return value instanceof Number && Double.isFinite(((Number) value).doubleValue()) ? new BigDecimal(value.toString()) : null;
        case BOOLEAN:
            // Any nonzero number is true, including 0.5.
            return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).doubleValue() != 0 : null;
        case TIMESTAMP:
            return value instanceof Date ? value : null;
        case BINARY:
            // A BSON Binary gives its bytes.
            return value instanceof Binary ? ((Binary) value).getData() : value instanceof byte[] ? value : null;
        default:
            // ObjectId gives its hex form; UUID gives its hyphenated text.
            if (value instanceof String || value instanceof ObjectId || value instanceof UUID) {
                return value.toString();
            }
            // The value is wrapped as {"v": value} so any BSON value can be written as JSON. The
            // key has no colon, so the first ':' separates key from value, and the last character
            // is the closing brace: [1, 2] comes out as "[1, 2]".
            String json = new Document("v", value).toJson(JSON);
            return json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
        }
    }

    /**
     * The format is not stored; fromMap takes it from the caller.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("tableName", tableName);
        map.put("dropMode", dropMode.name());
        map.put("fields", fields.toMap());
        return map;
    }

    public static CollectionMapping fromMap(Map<String, Object> map, SqlFormat format) {
        CollectionMapping mapping = new CollectionMapping(SqlFieldTreeEntry.fromMap((Map) map.get("fields")),
                (String) map.get("tableName"), format);
        // A missing dropMode throws NullPointerException and an unknown one throws
        // IllegalArgumentException.
        mapping.setDropMode(DropMode.valueOf((String) map.get("dropMode")));
        return mapping;
    }
}
