package t3.utils.sqlexport.mongomappings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.sqlexport.model.PlanUnit;
import t3.utils.sqlexport.model.TableRef;

/**
 * The rows of one run of a migration: each document's row is held from the moment the mapping
 * makes it until a statement is planned for it. It also tells the name each table has on the
 * target.
 */
public class SqlRecordSession {
    /**
     * Used only in the warning from close.
     */
    private final String name;
    private final Map<TableRef, String> targetNames;
    /**
     * Rows in the order they were made.
     */
    private final List<PlanUnit> pending = new ArrayList<>();

    /**
     * @param dataFiles   the directory for rows that do not fit in memory; the rows are kept in
     *                    memory here, so it may be null
     * @param targetNames the name of a table on the target where it differs from the mapping's;
     *                    may be null
     */
    public SqlRecordSession(String name, File dataFiles, Map<TableRef, String> targetNames) {
        this.name = name;
        // Null becomes an empty map, so targetName needs no null check.
        this.targetNames = targetNames == null ? Map.of() : targetNames;
    }

    public String targetName(TableRef table) {
        // Falls back to the mapping's own table name.
        return targetNames.getOrDefault(table, table.getName());
    }

    /**
     * Package-private: only code in this package, such as CollectionMapping.createUnit, adds rows.
     */
    void add(PlanUnit unit) {
        pending.add(unit);
    }

    /**
     * Takes the row out of the held ones; false when it was not held.
     */
    public boolean take(PlanUnit unit) {
        // Matches by identity, since PlanUnit has no equals, and removes the first match only.
        return pending.remove(unit);
    }

    /**
     * Takes all held rows, in the order they were made.
     */
    public List<PlanUnit> takeAll() {
        // Copied before clearing, so rows added later do not reach the returned list.
        List<PlanUnit> all = new ArrayList<>(pending);
        pending.clear();
        return all;
    }

    /**
     * Rows still held are logged as a warning and then dropped.
     */
    public void close() {
        if (!pending.isEmpty()) {
            Logger.warn("{0}: {1} rows were made and never written", name, pending.size());
            pending.clear();
        }
    }
}
