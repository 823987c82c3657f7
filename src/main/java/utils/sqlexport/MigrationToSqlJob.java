/*
 * Turns a collection mapping into a SQL script written to an output target. Call execute first: it
 * opens the writer, may reset the mapping, binds the mapping to the record session, then writes
 * drop, create and initial insert statements. writeDocument is then called once per source
 * document to write that document's planned statements and update the statistics, and close
 * releases the writer and the session. With offset tracking on, writer offsets are recorded per
 * statement type, per table and per document, and getRowCounts exposes them.
 */
package utils.sqlexport;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import t3.sqlnosql.StatementListener;
import app.utils.document.KeyedDocument;
import t3.utils.export.job.ExportException;
import t3.utils.export.job.output.WriteContext;
import t3.utils.export.job.output.target.FileOutputTarget;
import t3.utils.export.job.output.target.OutputTarget;
import t3.utils.sqlexport.model.PlanUnit;
import t3.utils.sqlexport.model.TableRef;
import t3.utils.sqlexport.model.TargetSettings;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.DropMode;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

public class MigrationToSqlJob implements ExportJob
{
    private final CollectionMapping mapping;
    private final OutputTarget connection;
    private final StatementPlanner statementPlanner;
    private final SqlRecordSession recordSession;
    /**
     * Listeners of written create and insert statements, newest first, because each one is
     * inserted at index 0.
     */
    private final List<StatementListener> pendingRecords;
    /**
     * When true, execute allocates the three offset maps, and both execute and writeDocument fill
     * them; when false the maps stay null.
     */
    private final boolean trackOffsets;
    private final boolean resetMapping;
    private final boolean executeOnTarget;
    /**
     * Created by openWriter during execute; writeDocument assumes it is already set.
     */
    private ScriptWriter scriptWriter;
    private Map<StatementType, Long> offsetsByStatement;
    private Map<TableRef, Long> offsetsByTable;
    private List<Map<StatementType, Long>> offsetsPerUnit;
    /**
     * Only writeDocument updates these counters, so the drops, creates and inserts written by
     * execute are not counted.
     */
    private long unitCount;
    private long elapsedMillis;
    private long statementCount;
    private long byteCount;

    /**
     * Writes to a file at the given path, with offset tracking off and the mapping reset on
     * execute.
     */
    public MigrationToSqlJob(String targetFilePath, CollectionMapping mapping, File dataFiles, boolean executeOnTarget, Map targetMap)
    {
        this(new FileOutputTarget(targetFilePath), mapping, false, true, dataFiles, executeOnTarget, targetMap);
    }

    public MigrationToSqlJob(OutputTarget output, CollectionMapping mapping, boolean trackOffsets, boolean resetMapping, File dataFiles, boolean executeOnTarget, Map targetMap)
    {
        this.connection = output;
        this.mapping = mapping;
        // The planner is built from the mapping's target settings, so every statement it plans
        // follows those settings.
        TargetSettings targetSettings = mapping.getTargetSettings();
        this.statementPlanner = new StatementPlanner(targetSettings);
        this.pendingRecords = new LinkedList<>();
        this.trackOffsets = trackOffsets;
        this.recordSession = new SqlRecordSession("Export to Script", dataFiles, targetMap);
        this.unitCount = 0;
        this.elapsedMillis = 0;
        this.statementCount = 0;
        this.byteCount = 0;
        this.resetMapping = resetMapping;
        this.executeOnTarget = executeOnTarget;
    }

    @Override
    public CollectionMapping getMapping()
    {
        return mapping;
    }

    @Override
    public ExportStatistics getStatistics()
    {
        // Builds a new snapshot each call. The elapsed time covers only the write loops in
        // writeDocument, not unit creation or planning.
        return new ExportStatistics(unitCount, Duration.ofMillis(elapsedMillis), statementCount, byteCount);
    }

    @Override
    public SqlRecordSession getRecordSession()
    {
            return recordSession;
    }

    @Override
    public List<StatementListener> getPendingRecords()
    {
            return pendingRecords;
    }

    public ExportRowCounts getRowCounts()
    {
            // Before execute, or when tracking is off, the maps are null and every lookup on the
            // result returns null.
            return new ExportRowCounts(offsetsByStatement, offsetsByTable, offsetsPerUnit);
    }

    @Override
    public void execute()
    {
        // Opening comes first, so a failing target raises ExportException before the mapping is
        // reset or bound.
        openWriter();
        if (trackOffsets) {
            offsetsByStatement = new HashMap<>();
            offsetsByTable = new HashMap<>();
            offsetsPerUnit = new ArrayList<>();
        }
        if(resetMapping) {
                mapping.reset();
        }
        mapping.bindSession(recordSession);
        try {
            List<PlannedStatement> statementsToExecute;
            DropMode dropMode = mapping.getDropMode();
            // Drop statements are written only when the drop mode is not NO_DROP, and DROP_CASCADE
            // passes true to the planner. Drops are not recorded in the offset maps.
            if(executeOnTarget) {
                if (!dropMode.equals(DropMode.NO_DROP)){
                    List<PlannedStatement> dropStatements = statementPlanner.planDrops(dropMode.equals(DropMode.DROP_CASCADE));
                    for (PlannedStatement dropStatement : dropStatements) {
                        scriptWriter.write(dropStatement.getStatement().toSqlString());
                    }
                }
                statementsToExecute = statementPlanner.planCreates();
                for(PlannedStatement plannedStatement : statementsToExecute){
                    String statement = plannedStatement.getStatement().toSqlString();
                    if(trackOffsets) {
                        // Remember the writer offset at which each statement and table starts
                        offsetsByStatement.putIfAbsent(plannedStatement.getStatementType(), scriptWriter.offset);
                        // Each statement type keeps only its first offset through putIfAbsent,
                        // while each later create that names a table overwrites that table's
                        // entry. The stored value is the current offset plus that table's Integer
                        // from getRowCounts: offset 120 with 3 gives 123.
                        Map<TableRef, Integer> rowCountMap = plannedStatement.getRowCounts();
                        for (TableRef tableRef : rowCountMap.keySet()) {
                            offsetsByTable.put(tableRef, scriptWriter.offset + rowCountMap.get(tableRef));
                        }
                    }
                    scriptWriter.write(statement);
                    StatementListener listener = plannedStatement.getListener();
                    if (listener != null) {
                        // Prepending keeps pendingRecords in reverse write order, so the most
                        // recently written listener is at index 0; the insert loop below does the
                        // same.
                        pendingRecords.add(0,listener);
                    }
                }
                statementsToExecute = statementPlanner.planInserts();
                for (PlannedStatement plannedStatement : statementsToExecute) {
                    scriptWriter.write(plannedStatement.getStatement().toSqlString());
                    StatementListener listener = plannedStatement.getListener();
                    if (listener != null) {
                        pendingRecords.add(0,listener);
                    }
                }
            } else { // Statements are still planned, but nothing is written
                statementPlanner.planCreates();
                statementPlanner.planInserts();
            }
        } catch (IOException e) {
            // IOExceptions are rethrown wrapped in the unchecked ExportException, as in
            // openWriter, writeDocument and close.
            throw new ExportException(e);
        }
    }

    private void openWriter() {
        try {
                this.connection.open();
        } catch (IOException e) {
                throw new ExportException(e);
        }
        scriptWriter = new ScriptWriter(connection);
    }


    @Override
    public void writeDocument(KeyedDocument document, WriteContext context)
    {
        try {
            // Builds the unit from the document within the record session, marks the document
            // start in the writer, and writes an SQL comment with the document key before its
            // statements. That comment is not counted in statementCount or byteCount.
            PlanUnit unit = mapping.createUnit(recordSession, document);
            scriptWriter.beginDocument();
            scriptWriter.write("-- { _id: " + document.getValueByKey() + " }");
            List<PlannedStatement> plan = statementPlanner.plan(unit);
            Map<StatementType, Long> offsetsForUnit = null;
            if (trackOffsets) {
                    offsetsForUnit = new HashMap<>();
            }
            // Timing starts after planning, so only the writes are measured.
            long start = System.currentTimeMillis();
            for (PlannedStatement statement : plan) {
                if (trackOffsets) {
                    StatementType statementKind = statement.getStatementType();
                    if (offsetsForUnit != null) {
                        // Within one document, each statement type maps to the writer offset of
                        // its first statement. A plan of CREATE, INSERT, INSERT at offsets 100,
                        // 150, 180 gives CREATE_TABLE to 100 and INSERT_INTO to 150.
                        offsetsForUnit.putIfAbsent(statementKind, scriptWriter.offset);
                    }
                }
                String sql = statement.getStatement().toSqlString();
                scriptWriter.write(sql);
                statementCount++;
                // getBytes() uses the platform default charset, so text that is not ASCII can
                // count differently on different platforms.
                byteCount += sql.getBytes().length;
            }
            long end = System.currentTimeMillis();
            elapsedMillis += end - start;
            unitCount++;
            if (trackOffsets) {
                // Adds one entry per written document, in call order, so getUnitStatementCount
                // with index n reads the n-th document written.
                offsetsPerUnit.add(offsetsForUnit);
            }
        } catch (IOException e) {
                throw new ExportException(e);
        }
    }

    @Override
    public void close()
    {
        try {
                // The writer exists only if execute ran. The record session is closed in any case,
                // unless closing the writer throws first.
                if (scriptWriter != null) {
                    scriptWriter.close();
                }
                recordSession.close();
        } catch (IOException e) {
                throw new ExportException(e);
        }
    }
}
