/*
 * Builds the SQL text of one target table from its target settings in the dialect of the settings'
 * format: a drop, a create and one insert per plan unit. Table and column names are always quoted
 * by the format, and the table name comes from the record session when there is one. Each planned
 * statement records a row count for the settings' table, 0 for a drop or create and 1 for an
 * insert, and carries no listener. plan and planInserts both take their units out of the session.
 */
package utils.sqlexport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.sqlnosql.SqlFormat;
import t3.utils.sqlexport.model.PlanUnit;
import t3.utils.sqlexport.model.SqlStatement;
import t3.utils.sqlexport.model.TableRef;
import t3.utils.sqlexport.model.TargetSettings;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

/**
 * Makes the statements of a migration's table in the target's dialect: the drop and the create
 * of the table, and an insert for each row.
 */
public class StatementPlanner {
    private final TargetSettings settings;

    public StatementPlanner(TargetSettings settings) {
        this.settings = settings;
    }

    private SqlFormat format() {
        return settings.getSqlOptions().getFormatSettings().getFormat();
    }

    private String table() {
        SqlRecordSession session = settings.getSession();
        TableRef table = settings.getTable();
        // With a session the table may be written under the session's target name instead of its
        // own; either way the format quotes it.
        return format().quote(session == null ? table.getName() : session.targetName(table));
    }

    public List<PlannedStatement> planDrops(boolean cascade) {
        SqlFormat format = format();
        // IF EXISTS appears only where the format supports it, and Oracle needs CASCADE
        // CONSTRAINTS where others take CASCADE, e.g. "DROP TABLE IF EXISTS <table> CASCADE" for a
        // cascading drop.
        String sql = "DROP TABLE " + (format.hasIfExists() ? "IF EXISTS " : "") + table()
                + (cascade ? (format.isOracle() ? " CASCADE CONSTRAINTS" : " CASCADE") : "");
        return List.of(planned(new SqlStatement(StatementType.DROP_TABLE, format, sql), 0));
    }

    public List<PlannedStatement> planCreates() {
        SqlFormat format = format();
        // Columns follow the settings' order as "name type", with the type rendered natively for
        // the format and joined by ", ".
        String columns = settings.getColumns().stream()
                .map(column -> format.quote(column.name) + " " + column.type.toNativeSqlType(format))
                .collect(Collectors.joining(", "));
        String sql = "CREATE TABLE " + (format.hasIfExists() ? "IF NOT EXISTS " : "") + table() + " (" + columns + ")";
        return List.of(planned(new SqlStatement(StatementType.CREATE_TABLE, format, sql), 0));
    }

    /**
     * The inserts of the rows the record session still holds.
     */
    public List<PlannedStatement> planInserts() {
        List<PlannedStatement> inserts = new ArrayList<>();
        // Without a session there is nothing held to insert, so the list is empty.
        if (settings.getSession() != null) {
            settings.getSession().takeAll().forEach(unit -> inserts.add(insert(unit)));
        }
        return inserts;
    }

    /**
     * The insert of the document's row, which the record session no longer holds after this.
     */
    public List<PlannedStatement> plan(PlanUnit unit) {
        if (settings.getSession() != null) {
            settings.getSession().take(unit);
        }
        return List.of(insert(unit));
    }

    private PlannedStatement insert(PlanUnit unit) {
        SqlFormat format = format();
        String columns = settings.getColumns().stream().map(column -> format.quote(column.name)).collect(Collectors.joining(", "));
        // The column list comes from the settings while the values come from the unit, so the unit
        // must give one value per column in the same order.
        SqlStatement insert = new SqlStatement(StatementType.INSERT_INTO, format, "INSERT INTO " + table() + " (" + columns + ") VALUES (");
        List<Object> values = unit.getValues();
        for (int i = 0; i < values.size(); i++) {
            // Each value is followed by ", " except the last, which closes the list, e.g. three
            // values give "v1, v2, v3)".
            insert.value(values.get(i), i < values.size() - 1 ? ", " : ")");
        }
        return planned(insert, 1);
    }

    private PlannedStatement planned(SqlStatement statement, int rows) {
        // The row count is keyed by the settings' table even when the session writes it under
        // another name.
        return new PlannedStatement(statement, Map.of(settings.getTable(), rows), null);
    }
}
