package t3.utils.sqlexport.model;

import java.util.ArrayList;
import java.util.List;

import t3.utils.export.SqlColumnMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

/**
 * The SQL side of a mapping: the table with its columns, how SQL is written, and the record
 * session of the run that writes it.
 */
public class TargetSettings {
    private final SqlOptions sqlOptions;
    /**
     * Null until setTable is called.
     */
    private TableRef table;
    private List<SqlColumnMapping> columns = new ArrayList<>();
    /**
     * Null when no run is bound to the mapping.
     */
    private SqlRecordSession session;

    public TargetSettings(SqlOptions sqlOptions) {
        this.sqlOptions = sqlOptions;
    }

    public SqlOptions getSqlOptions() {
        return sqlOptions;
    }

    public TableRef getTable() {
        return table;
    }

    public List<SqlColumnMapping> getColumns() {
        return columns;
    }

    /**
     * The table and its columns are set together, so the columns always belong to the table.
     */
    public void setTable(TableRef table, List<SqlColumnMapping> columns) {
        this.table = table;
        this.columns = columns;
    }

    public SqlRecordSession getSession() {
        return session;
    }

    public void setSession(SqlRecordSession session) {
        this.session = session;
    }
}
