/*
 * Bundles the inputs of one history comparison task into a single immutable holder. Its only
 * behaviour is that the batch size is read from the config once, at construction, and that
 * complete and fail hand their argument straight to the callbacks the creator supplied.
 */
package t3.history.execution;

import java.util.List;
import java.util.function.Consumer;

import app.utils.connman.ConnectionEnvironment;
import secure.store.SecureStore;
import t3.comparison.ComparisonConfig;
import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.TaskResult;
import t3.history.cache.DocumentCache;
import t3.history.index.HistoryIndex;

/**
 * What one history comparison task works with: its slice of the records (from the start index,
 * at most the batch size), the comparison config, the store and entry to read, the connection to
 * the live collection, and where its results or its failure go.
 */
public class TaskContext {
    private final List<TaskItem> taskItems;
    /**
     * Together with batchSize this marks the task's window in taskItems. For example, start 200
     * with batch size 100 covers items 200 to 299; the whole list is kept, not a sublist.
     */
    private final int startIndex;
    private final int batchSize;
    private final ComparisonConfig config;
    private final DocumentCache documentCache;
    private final SecureStore secureStore;
    private final HistoryIndex historyIndex;
    private final ConnectionEnvironment connection;
    private final Consumer<List<TaskResult>> onComplete;
    private final Consumer<Exception> onFail;

    public TaskContext(List<TaskItem> taskItems, int startIndex, ComparisonConfig config, DocumentCache documentCache,
            SecureStore secureStore, HistoryIndex historyIndex, ConnectionEnvironment connection,
            Consumer<List<TaskResult>> onComplete, Consumer<Exception> onFail) {
        this.taskItems = taskItems;
        this.startIndex = startIndex;
        // Read once here, so getBatchSize returns this copy rather than asking the config again.
        this.batchSize = config.getBatchSize();
        this.config = config;
        this.documentCache = documentCache;
        this.secureStore = secureStore;
        this.historyIndex = historyIndex;
        this.connection = connection;
        this.onComplete = onComplete;
        this.onFail = onFail;
    }

    public List<TaskItem> getTaskItems() {
        return taskItems;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public ComparisonConfig getConfig() {
        return config;
    }

    public DocumentCache getDocumentCache() {
        return documentCache;
    }

    public SecureStore getSecureStore() {
        return secureStore;
    }

    public HistoryIndex getHistoryIndex() {
        return historyIndex;
    }

    public ConnectionEnvironment getConnection() {
        return connection;
    }

    /**
     * Passes the results unchanged to the onComplete callback; this class keeps no record of
     * whether the task has ended.
     */
    public void complete(List<TaskResult> results) {
        onComplete.accept(results);
    }

    /**
     * Passes the exception unchanged to the onFail callback; the caller decides what a failure
     * means.
     */
    public void fail(Exception e) {
        onFail.accept(e);
    }
}
