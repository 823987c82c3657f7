/*
 * An immutable result of one export job, fixed by the constructor and read through getters, with
 * no checks on sign or null. MigrationToSqlRun adds one of these for each unit that finishes,
 * taken from the job after it is closed.
 */
package utils.sqlexport;

import java.time.Duration;

/**
 * What an export job wrote: documents, statements and bytes, and the time writing took.
 */
public class ExportStatistics {
    private final long unitCount;
    private final Duration elapsed;
    private final long statementCount;
    /**
     * Counted as characters by ScriptWriter's offset, which adds String.length() for each piece of
     * text it writes.
     */
    private final long byteCount;

    public ExportStatistics(long unitCount, Duration elapsed, long statementCount, long byteCount) {
        this.unitCount = unitCount;
        this.elapsed = elapsed;
        this.statementCount = statementCount;
        this.byteCount = byteCount;
    }

    public long getUnitCount() {
        return unitCount;
    }

    public Duration getElapsed() {
        return elapsed;
    }

    public long getStatementCount() {
        return statementCount;
    }

    public long getByteCount() {
        return byteCount;
    }
}
