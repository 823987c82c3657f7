/*
 * Tags passed to notifyChange to say which setting a mutation changed.
 */
package utils.sqlexport;

public enum SettingChange
{
    SourceConnectionId,
    ExportToServer,
    TargetConnectionId,
    TargetDirectoryPath,
    TargetSqlFormat,
    ExportUnits, Other
}
