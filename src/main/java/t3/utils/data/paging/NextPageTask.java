package t3.utils.data.paging;

import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import app.utils.document.KeyedDocument;
import t3.utils.convert.DocumentConverter;
import t3.utils.docsview.QueryExecution;
import t3.utils.registry.query.QueryBase;

/**
 * Reads up to maxPages pages of a query's results from a start offset in the background, and hands
 * them to a callback unless the run was cancelled meanwhile.
 */
public class NextPageTask implements Runnable {
    protected final ConnectionEnvironment connection;
    protected final QueryBase query;
    private final int start;
    private final int maxPages;
    private final int pageSize;
    private final PageCallback callback;
    /**
     * Set from another thread after construction, hence volatile; while it is null, only
     * interruption cancels.
     */
    private volatile QueryExecution execution;

    public NextPageTask(ConnectionEnvironment connection, QueryBase query, int start, int maxPages, int pageSize,
            PageCallback callback) {
        this.connection = connection;
        this.query = query;
        this.start = start;
        this.maxPages = maxPages;
        this.pageSize = pageSize;
        this.callback = callback;
    }

    /**
     * The run this task belongs to; its cancellation stops the task.
     */
    public void setExecution(QueryExecution execution) {
        this.execution = execution;
    }

    public int getStart() {
        return start;
    }

    @Override
    public void run() {
        try {
            List<KeyedDocument> documents = readDocuments();
            // The count runs after the read, and cancellation is checked after both, so a cancel
            // during either drops the whole result.
            long total = countTotal();
            if (!isCancelled()) {
                callback.pageRead(start, documents, total);
            }
        } catch (RuntimeException e) {
            Logger.debug(e, "Reading {}.{} on {} failed", query.getDatabase(), query.getCollection(), connection.getName());
            if (!isCancelled()) {
                callback.failed(e);
            }
        }
    }

    /**
     * The number of results of the query; a next page does not count them again.
     */
    protected long countTotal() {
        return -1;
    }

    private List<KeyedDocument> readDocuments() {
        // The most documents one run reads: 3 pages of 50 give 150.
        int max = maxPages * pageSize;
        List<KeyedDocument> documents = new ArrayList<>();
        try (MongoCursor<Document> cursor = query.open(start).iterator()) {
            // Cancellation is checked before each document, so a cancelled read stops early; the
            // cursor is closed either way.
            while (documents.size() < max && !isCancelled() && cursor.hasNext()) {
                KeyedDocument document = DocumentConverter.fromDocument(cursor.next());
                // A 1-based position in the whole result: from start 100, the third document gets
                // 103.
                document.setIndex(start + documents.size() + 1);
                documents.add(document);
            }
        }
        return documents;
    }

    private boolean isCancelled() {
        // && binds first, so either a cancelled execution or an interrupted thread, as from
        // Future.cancel(true), counts.
        return execution != null && execution.isCancelled() || Thread.currentThread().isInterrupted();
    }
}
