package utils.sqlexport;

import java.util.Map;

import t3.sqlnosql.StatementListener;
import t3.utils.sqlexport.model.SqlStatement;
import t3.utils.sqlexport.model.TableRef;

/**
 * A statement the planner made, with the rows it writes into each table and, when one waits for
 * it, the listener to tell once it has run.
 */
public class PlannedStatement {
    private final SqlStatement statement;
    /**
     * The planner sets one entry: the target table, with 0 rows for a drop or create and 1 for an
     * insert.
     */
    private final Map<TableRef, Integer> rowCounts;
    /**
     * Null for every statement that StatementPlanner makes.
     */
    private final StatementListener listener;

    public PlannedStatement(SqlStatement statement, Map<TableRef, Integer> rowCounts, StatementListener listener) {
        this.statement = statement;
        this.rowCounts = rowCounts;
        this.listener = listener;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    /**
     * Read from the statement on each call, so it always matches it.
     */
    public StatementType getStatementType() {
        return statement.getType();
    }

    public Map<TableRef, Integer> getRowCounts() {
        return rowCounts;
    }

    public StatementListener getListener() {
        return listener;
    }
}
