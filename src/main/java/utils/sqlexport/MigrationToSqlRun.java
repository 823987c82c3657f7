/*
 * Migrates each unit chosen in the settings: a MigrationToSqlJob pointed at the unit's script file
 * is run over the source documents, and when the settings export to a server the planned
 * statements are also executed there over JDBC. On the server, the optional drop, the create and
 * one insert per document share one transaction that is committed after the last document or
 * rolled back on any SQL or runtime failure. run catches each unit's failure so the remaining
 * units still run, and the callback hears of every executed statement and every failure.
 */
package utils.sqlexport;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import app.utils.connman.SqlConnectionManager;
import app.utils.document.KeyedDocument;
import t3.sqlnosql.connection.SqlConnectionConfig;
import t3.utils.AppDirectories;
import t3.utils.impex.core.source.DataSession;
import t3.utils.impex.core.source.DocumentIterator;
import t3.utils.registry.query.FindQuery;
import t3.utils.sqlexport.model.SqlStatement;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.DropMode;

/**
 * Runs a migration to SQL: writes the script of each unit to run and, when the settings export to
 * a server, runs the same statements there, with the values as parameters, in one transaction
 * per unit.
 */
public class MigrationToSqlRun {
    private final MigrationToSqlSettings settings;
    private final ConnectionEnvironment source;
    private final ExportCallback callback;

    public MigrationToSqlRun(MigrationToSqlSettings settings, ConnectionEnvironment source, ExportCallback callback) {
        this.settings = settings;
        this.source = source;
        this.callback = callback;
    }

    /**
     * The settings' directory, or the program's "migration" folder when a server run names none.
     */
    public Path getScriptDirectory() {
        // A blank or null directory path falls back to the program's "migration" folder, whether
        // or not the run exports to a server.
        return StringUtils.isBlank(settings.getTargetDirectoryPath()) ? AppDirectories.resolve("migration")
                : Path.of(settings.getTargetDirectoryPath());
    }

    /**
     * Runs each unit; a unit that fails is told to the callback and the next one still runs.
     *
     * @return the statistics of the units that finished
     */
    public List<ExportStatistics> run() {
        List<ExportStatistics> finished = new ArrayList<>();
        // Exceptions are caught per unit and only logged and passed to the callback, so the
        // returned list leaves out failed units and can be shorter than the units run.
        for (ExportUnit unit : settings.getUnitsToRun()) {
            try {
                finished.add(runUnit(unit));
            } catch (Exception e) {
                Logger.error(e, "Migration of {0} failed", unit.getSourceName());
                callback.onError(unit, e);
            }
        }
        return finished;
    }

    private ExportStatistics runUnit(ExportUnit unit) throws SQLException {
        CollectionMapping mapping = unit.getMapping();
        MigrationToSqlJob job = new MigrationToSqlJob(getScriptDirectory().resolve(unit.getFileTarget()).toString(), mapping,
                null, true, null);
        // Without a server export the config stays null, and try-with-resources accepts the
        // resulting null connection and skips closing it.
        SqlConnectionConfig target = settings.isExportToServer()
                ? SqlConnectionManager.getInstance().getConnection(settings.getTargetConnectionId()) : null;
        DataSession documents = new DataSession(source, FindQuery.withConnection(source, unit.getDatabase(), unit.getCollection()),
                false, true);
        try (Connection sql = target == null ? null : target.open()) {
            try {
                // execute must come before any writeDocument, in the order ExportJob documents.
                job.execute();
                StatementPlanner planner = new StatementPlanner(mapping.getTargetSettings());
                if (sql != null) {
                    // With auto-commit off, the commit or rollback below covers the drop, the
                    // create and every insert of this unit as one unit of work.
                    sql.setAutoCommit(false);
                    // A drop runs only when the mapping asks for one; DROP_CASCADE is the only
                    // mode that makes it cascading.
                    if (mapping.getDropMode() != DropMode.NO_DROP) {
                        execute(sql, unit, planner.planDrops(mapping.getDropMode() == DropMode.DROP_CASCADE));
                    }
                    execute(sql, unit, planner.planCreates());
                }
                DocumentIterator iterator = documents.documents();
                while (iterator.hasNext()) {
                    KeyedDocument document = iterator.next();
                    job.writeDocument(document, null);
                    if (sql != null) {
                        // planner.plan takes the unit out of the job's record session, so the same
                        // row is not planned again from there.
                        execute(sql, unit, planner.plan(mapping.createUnit(job.getRecordSession(), document)));
                    }
                }
                if (sql != null) {
                    // Reached only after the last document, so a failure on any document leaves
                    // nothing of this unit committed.
                    sql.commit();
                }
            } catch (SQLException | RuntimeException e) {
                if (sql != null) {
                    // Rolled back before rethrowing, so the exception still reaches run, which
                    // reports it and goes on to the next unit.
                    sql.rollback();
                }
                throw e;
            }
        } finally {
            // The connection is closed first by the try-with-resources; then the documents and the
            // job are closed even when the unit failed.
            documents.close();
            job.close();
        }
        // The statistics are read only after close, once the job has finished writing.
        return job.getStatistics();
    }

    private void execute(Connection sql, ExportUnit unit, List<PlannedStatement> statements) throws SQLException {
        for (PlannedStatement planned : statements) {
            SqlStatement statement = planned.getStatement();
            // Each statement is prepared and closed on its own, with its parameters bound from
            // JDBC index 1 in list order.
            try (PreparedStatement prepared = sql.prepareStatement(statement.getSql())) {
                List<Object> parameters = statement.getParameters();
                for (int i = 0; i < parameters.size(); i++) {
                    bind(prepared, i + 1, parameters.get(i));
                }
                prepared.execute();
            }
            // The callback is told only after the statement ran without error, with the
            // statement's SQL string.
            callback.onStatement(unit, statement.toSqlString());
        }
    }

    private static void bind(PreparedStatement prepared, int index, Object value) throws SQLException {
        if (value == null) {
            // A null value is bound as SQL NULL with Types.NULL, as no Java type is available to
            // pick a column type from.
            prepared.setNull(index, Types.NULL);
        } else if (value instanceof Date) {
            // Dates are bound as timestamps read with a UTC calendar, so the stored value does not
            // depend on the JVM's default time zone.
            prepared.setTimestamp(index, new Timestamp(((Date) value).getTime()), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        } else if (value instanceof byte[]) {
            prepared.setBytes(index, (byte[]) value);
        } else {
            // Any other value is passed to setObject, leaving its conversion to the driver.
            prepared.setObject(index, value);
        }
    }
}
