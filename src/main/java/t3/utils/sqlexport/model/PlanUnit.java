package t3.utils.sqlexport.model;

import java.util.List;

/**
 * The row one document becomes: the document's key, the table and the column values in the order
 * of the table's columns.
 */
public class PlanUnit {
    /**
     * The value of the document's key, as the document gives it.
     */
    private final Object key;
    private final TableRef table;
    /**
     * One value per table column, in column order; null stands for SQL NULL. The list is kept as
     * given, not copied.
     */
    private final List<Object> values;

    /**
     * There is no equals override, so SqlRecordSession.take matches only this exact object.
     */
    public PlanUnit(Object key, TableRef table, List<Object> values) {
        this.key = key;
        this.table = table;
        this.values = values;
    }

    public Object getKey() {
        return key;
    }

    public TableRef getTable() {
        return table;
    }

    public List<Object> getValues() {
        return values;
    }
}
