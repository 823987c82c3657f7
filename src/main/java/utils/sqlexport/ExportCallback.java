/*
 * Callback interface that receives each generated statement or error for an export unit.
 */
package utils.sqlexport;

public interface ExportCallback
{
    void onStatement(ExportUnit unit, String statementSql);
    void onError(ExportUnit unit, Throwable err);
}
