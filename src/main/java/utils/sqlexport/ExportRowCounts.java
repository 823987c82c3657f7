/*
 * Read-only lookups over three maps given at construction: one value per statement type, one per
 * table, and one per unit index. A lookup returns null when its map was never supplied or has no
 * entry for the key.
 */
package utils.sqlexport;

import java.util.List;
import java.util.Map;

import t3.utils.sqlexport.model.TableRef;

public class ExportRowCounts
{
    /**
     * MigrationToSqlJob fills these maps with writer offsets. They stay null unless offset
     * tracking was on and execute ran.
     */
    private Map<StatementType, Long> countsByStatement;
    private Map<TableRef, Long> countsByTable;
    private List<Map<StatementType, Long>> countsPerUnit;

    public ExportRowCounts(Map<StatementType, Long> countsByStatement, Map<TableRef, Long> countsByTable, List<Map<StatementType, Long>> countsPerUnit)
    {
        this.countsByStatement = countsByStatement;
        this.countsByTable = countsByTable;
        this.countsPerUnit = countsPerUnit;
    }

    public Long getStatementCount(StatementType kind)
    {
        if (countsByStatement == null) {
            return null;
        }
        return countsByStatement.get(kind);
    }

    public Long getTableCount(TableRef ref)
    {
        if (countsByTable == null) {
            return null;
        }
        return countsByTable.get(ref);
    }

    /**
     * Returns null when the list is missing or the index is outside 0 to size minus one. For
     * example, with two units both index 2 and index -1 give null instead of throwing.
     */
    public Long getUnitStatementCount(int index, StatementType kind)
    {
        if (countsPerUnit == null) {
            return null;
        }
        if (index < 0) {
            return null;
        }
        if (index >= countsPerUnit.size()) {
            return null;
        }
        return countsPerUnit.get(index).get(kind);
    }
}
