package utils.sqlexport;

import java.util.List;

import app.utils.document.KeyedDocument;
import t3.sqlnosql.StatementListener;
import t3.utils.export.job.output.WriteContext;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

/**
 * Writes the documents of a collection mapping: {@link #execute()} first, then
 * {@link #writeDocument} for each document, then {@link #close()}.
 */
public interface ExportJob {
    CollectionMapping getMapping();

    /**
     * The migration run reads this after close, only when the unit succeeded.
     */
    ExportStatistics getStatistics();

    SqlRecordSession getRecordSession();

    List<StatementListener> getPendingRecords();

    void execute();

    /**
     * The migration run passes a null context.
     */
    void writeDocument(KeyedDocument document, WriteContext context);

    /**
     * The migration run calls this even when execute or a write failed, so a partial run must
     * close too.
     */
    void close();
}
