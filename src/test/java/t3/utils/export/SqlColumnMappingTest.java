/*
 * Checks how SqlColumnMapping gives a column its name and type. defaultType widens number types,
 * ignores NULL, and falls back to TEXT for a number mixed with a string, for arrays and for a
 * field that is only ever null. A nested field's column name joins its path with underscores. Its
 * type comes from the type counts stored on the field under the Multiset.class attribute key,
 * which getWeightedTypes lists by count.
 */
package t3.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import app.utils.document.CommandField;
import app.utils.document.CommandSubdocument;
import app.utils.document.FieldType;
import app.utils.document.KeyedDocument;
import t3.sqlnosql.tosql.SqlType;

class SqlColumnMappingTest {

    @Test
    void theTypesOfAFieldsValuesGiveItsColumnType() {
        // NULL values do not change the type, so int with null stays INTEGER.
        assertEquals(SqlType.INTEGER, SqlColumnMapping.defaultType(List.of(FieldType.NUMBER_INT, FieldType.NULL)));
        // Mixed numbers widen to the wider type: int with long gives BIGINT, long with double
        // gives DOUBLE, and double with decimal gives DECIMAL.
        assertEquals(SqlType.BIGINT, SqlColumnMapping.defaultType(List.of(FieldType.NUMBER_INT, FieldType.NUMBER_LONG)));
        assertEquals(SqlType.DOUBLE, SqlColumnMapping.defaultType(List.of(FieldType.NUMBER_LONG, FieldType.NUMBER)));
        assertEquals(SqlType.DECIMAL, SqlColumnMapping.defaultType(List.of(FieldType.NUMBER, FieldType.NUMBER_DECIMAL)));
        // Any number mixed with a string gives TEXT.
        assertEquals(SqlType.TEXT, SqlColumnMapping.defaultType(List.of(FieldType.NUMBER_INT, FieldType.STRING)));
        // ObjectId values are stored as VARCHAR and dates as TIMESTAMP.
        assertEquals(SqlType.VARCHAR, SqlColumnMapping.defaultType(List.of(FieldType.OBJECT_ID)));
        assertEquals(SqlType.TIMESTAMP, SqlColumnMapping.defaultType(List.of(FieldType.DATE)));
        assertEquals(SqlType.TEXT, SqlColumnMapping.defaultType(List.of(FieldType.ARRAY)));
        assertEquals(SqlType.TEXT, SqlColumnMapping.defaultType(List.of(FieldType.NULL)));
    }

    @Test
    void aNestedFieldIsNamedByItsPathAndTypedByItsMostFrequentValues() {
        // The root document has an empty name, so it adds nothing to the path and the column name
        // is size_w.
        KeyedDocument document = new KeyedDocument("", "_id");
        CommandSubdocument size = new CommandSubdocument("size");
        document.addField(size);
        CommandField width = new CommandField("w", FieldType.NUMBER_INT);
        size.addField(width);
        Multiset<FieldType> types = HashMultiset.create();
        types.add(FieldType.NUMBER_LONG, 3);
        types.add(FieldType.NUMBER_INT, 5);
        // The field is declared NUMBER_INT, but it is the stored counts, 5 ints and 3 longs, that
        // drive the mapping below.
        width.setAttribute(Multiset.class, types);

        SqlColumnMapping column = new SqlColumnMapping(width);
        assertEquals("size_w", column.name);
        // Since both int and long are seen, the column widens to BIGINT, the same result as
        // defaultType gives for int with long.
        assertEquals(SqlType.BIGINT, column.type);
        // Weighted types are ordered by count, highest first: int with 5, then long with 3.
        assertEquals(List.of(Map.entry(FieldType.NUMBER_INT, 5), Map.entry(FieldType.NUMBER_LONG, 3)),
                SqlColumnMapping.getWeightedTypes(width));
    }
}
