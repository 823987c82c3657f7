/*
 * Tests the SQL migration export against a six-column mapping. One test plans drop, create and
 * insert statements for MariaDB and then Oracle from the same planner, comparing parameterised SQL
 * with inlined SQL. The other test covers settings validation, format availability and copying.
 * Both tests build their mapping through the same helpers, with a table name holding a backtick
 * and one unchecked field that appears in no statement.
 */
package utils.sqlexport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;

import app.utils.document.CommandField;
import app.utils.document.FieldType;
import app.utils.document.KeyedDocument;
import t3.eldanex.gui.widgets.CheckState;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.convert.DocumentConverter;
import t3.utils.export.fieldtree.SqlFieldTreeEntry;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.DropMode;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

class MigrationRulesTest {

    @Test
    void statementsTakeTheDialectsQuotesTypesAndLiteralsAndRunWithParameters() {
        // Changing the format on this mapping's target settings later changes this planner's
        // output, without building a new planner.
        CollectionMapping mapping = mapping(SqlFormat.MARIADB);
        StatementPlanner planner = new StatementPlanner(mapping.getTargetSettings());
        SqlRecordSession session = new SqlRecordSession("test", null, null);
        mapping.bindSession(session);
        // createUnit turns the document into a held row; plan returns that row's insert first and
        // releases it, as the empty planInserts below checks.
        PlannedStatement insert = planner.plan(mapping.createUnit(session, document())).get(0);

        // The table name my`table has its backtick doubled inside MariaDB's backtick quotes. The
        // unchecked left field and the _id, which has no entry in the mapping, appear in no column
        // list.
        assertEquals("DROP TABLE IF EXISTS `my``table` CASCADE", sql(planner.planDrops(true)));
        assertEquals("CREATE TABLE IF NOT EXISTS `my``table` (`name` LONGTEXT, `count` INT, `ok` BOOLEAN, "
                + "`at` DATETIME(3), `data` LONGBLOB, `size` LONGTEXT)", sql(planner.planCreates()));
        assertEquals("INSERT INTO `my``table` (`name`, `count`, `ok`, `at`, `data`, `size`) VALUES (?, ?, ?, ?, ?, ?)",
                insert.getStatement().getSql());
        List<Object> parameters = insert.getStatement().getParameters();
        // The document's count is the double 7.9, but the INTEGER column yields the long 7, with
        // the fraction dropped.
        assertEquals(List.of("it's \\ a", 7L, true, new Date(0)), parameters.subList(0, 4));
        // The binary goes over as raw bytes, and the embedded document {w: 2} as its JSON text.
        assertArrayEquals(new byte[] { 10 }, (byte[]) parameters.get(4));
        assertEquals("{\"w\": 2}", parameters.get(5));
        // Inlined literals double the single quote and, for MariaDB, each backslash: one in the
        // value becomes two in the SQL. Byte 10 becomes X'0A' and the boolean becomes TRUE.
        assertEquals("INSERT INTO `my``table` (`name`, `count`, `ok`, `at`, `data`, `size`) VALUES ('it''s \\\\ a', 7, TRUE, "
                + "TIMESTAMP '1970-01-01 00:00:00.000', X'0A', '{\"w\": 2}')", insert.getStatement().toSqlString());
        assertTrue(planner.planInserts().isEmpty(), "the planned row is no longer held");

        // Oracle quotes with double quotes, so the backtick stays single, and its drop has CASCADE
        // CONSTRAINTS but no IF EXISTS.
        mapping.getTargetSettings().getSqlOptions().getFormatSettings().setFormat(SqlFormat.ORACLE);
        assertEquals("DROP TABLE \"my`table\" CASCADE CONSTRAINTS", sql(planner.planDrops(true)));
        assertTrue(sql(planner.planCreates()).startsWith("CREATE TABLE \"my`table\" (\"name\" CLOB, \"count\" NUMBER(10), \"ok\" NUMBER(1)"));
        // This unit is not planned, so its row stays held and planInserts emits it; Oracle keeps
        // the backslash single and writes the boolean as 1.
        mapping.createUnit(session, document());
        assertTrue(sql(planner.planInserts()).contains("VALUES ('it''s \\ a', 7, 1, "), "rows still held are inserted");
    }

    @Test
    void settingsAreCheckedLicensedAndKeptAsMaps() {
        MigrationToSqlSettings settings = new MigrationToSqlSettings();
        settings.setTargetSqlFormat(SqlFormat.POSTGRESQL);
        ExportUnit unit = new ExportUnit(settings, "shop", "items", mapping(SqlFormat.POSTGRESQL));
        settings.addExportUnit(unit);
        unit.getMapping().setDropMode(DropMode.DROP);
        // A random id matches no known connection, so validation reports the source connection as
        // gone; the titles are compared in order.
        settings.setSourceConnectionId(UUID.randomUUID());
        settings.setExportToServer(true);
        assertEquals(List.of("Source connection no longer exists", "No target connection provided"),
                settings.validate(null, settings.getUnitsToRun()).stream().map(ValidationMessage::getTitle).toList());
        // Exporting to files swaps the missing target connection for the missing directory, and
        // the new column name NAME, which differs from the name column only in case, adds Invalid
        // column name.
        settings.setExportToServer(false);
        ((SqlFieldTreeEntry) unit.getMapping().getFields().findByPath("count")).setColumnName("NAME");
        assertEquals(List.of("Source connection no longer exists", "No target directory path provided", "Invalid column name"),
                settings.validate(null, settings.getUnitsToRun()).stream().map(ValidationMessage::getTitle).toList());

        // Oracle, Sybase and DB2 are reported unavailable here, although the first test still
        // plans Oracle statements through the mapping.
        assertFalse(MigrationToSqlSettings.isFormatAvailable(SqlFormat.ORACLE));
        assertFalse(MigrationToSqlSettings.isFormatAvailable(SqlFormat.SYBASE));
        assertFalse(MigrationToSqlSettings.isFormatAvailable(SqlFormat.DB2));
        assertTrue(MigrationToSqlSettings.isFormatAvailable(SqlFormat.MARIADB));
        // With the warning accepted, confirmation passes for a unit whose mapping is set to
        // DropMode.DROP.
        settings.setAcceptedDropTableWarning(true);
        assertTrue(settings.confirmDropTables(null));

        // The copy keeps the unit id, drop mode, column name and SQL type, and holds one type
        // registry per available migration format.
        MigrationToSqlSettings copy = settings.copy();
        assertEquals(SqlFormat.POSTGRESQL, copy.getTargetSqlFormat());
        assertEquals(SqlFormat.availableMigrationExportFormats().size(), copy.getSqlTypeRegistries().size());
        ExportUnit copied = copy.getExportUnits().get(0);
        assertEquals(unit.getId(), copied.getId());
        // The file target follows from database shop and collection items.
        assertEquals("shop.items_1.sql", copied.getFileTarget());
        assertEquals(DropMode.DROP, copied.getMapping().getDropMode());
        assertEquals("NAME", ((SqlFieldTreeEntry) copied.getMapping().getFields().findByPath("count")).getColumnName());
        assertEquals(SqlType.INTEGER, ((SqlFieldTreeEntry) copied.getMapping().getFields().findByPath("count")).getSqlType());
    }

    private static CollectionMapping mapping(SqlFormat format) {
        // The root entry has no field; its children become columns in the order added, which fixes
        // the column order in every statement.
        SqlFieldTreeEntry root = new SqlFieldTreeEntry(null);
        field(root, "name", FieldType.STRING, SqlType.TEXT);
        field(root, "count", FieldType.NUMBER_INT, SqlType.INTEGER);
        field(root, "ok", FieldType.BOOLEAN, SqlType.BOOLEAN);
        field(root, "at", FieldType.DATE, SqlType.TIMESTAMP);
        field(root, "data", FieldType.BINARY, SqlType.BINARY);
        field(root, "size", FieldType.OBJECT, SqlType.TEXT);
        field(root, "left", FieldType.STRING, SqlType.TEXT).setCheckState(CheckState.UNCHECKED);
        return new CollectionMapping(root, "my`table", format);
    }

    /**
     * Each entry starts checked with the given SQL type; the caller may uncheck it, as the mapping
     * helper does for left.
     */
    private static SqlFieldTreeEntry field(SqlFieldTreeEntry root, String name, FieldType type, SqlType sqlType) {
        SqlFieldTreeEntry entry = new SqlFieldTreeEntry(new CommandField(name, type));
        entry.setSqlType(sqlType);
        entry.setCheckState(CheckState.CHECKED);
        root.addChild(entry);
        return entry;
    }

    private static KeyedDocument document() {
        // count is stored as a double so the INTEGER column has something to truncate, and left
        // holds a value that no statement may contain.
        return DocumentConverter.fromDocument(new Document("_id", 1).append("name", "it's \\ a").append("count", 7.9)
                .append("ok", true).append("at", new Date(0)).append("data", new Binary(new byte[] { 10 }))
                .append("size", new Document("w", 2)).append("left", "x"));
    }

    private static String sql(List<PlannedStatement> statements) {
        // Only the first planned statement is turned into inline SQL; any others are ignored.
        return statements.get(0).getStatement().toSqlString();
    }
}
