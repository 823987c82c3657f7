/*
 * Compares the live target document, loaded through the context's connection, with the first
 * revision the history store returns for the record id, as mapped by RevisionMapper.
 */
package app.history.task;

import org.bson.Document;

import t3.comparison.RecordConverter;
import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.DocumentPair;
import t3.comparison.model.result.TaskResult;
import t3.history.execution.TaskContext;
import t3.history.index.HistoryIndex;
import t3.history.mapping.document.RevisionMapper;
import secure.store.SecureStore;
import secure.store.StoreException;

public class RevisionTask extends BaseTask {

    /**
     * Constructs RevisionTask instance with provided context.
     */
    public RevisionTask(TaskContext context) {
        super(context);
    }

    @Override
    protected TaskResult buildResult(TaskItem item, RecordConverter converter) throws StoreException {
        // Unlike LatestTask, nothing here branches on whether the target exists; any target,
        // including null, is paired with the revision as it is.
        var secureStore = this.context.getSecureStore();
        var historyIndex = this.context.getHistoryIndex();
        var config = this.context.getConfig();
        var connection = this.context.getConnection();

        var ignoredFields = config.getIgnoredFields();
        var collectionName = config.getSourceConfig().getCollectionName();
        var targetConfig = config.getTargetConfig();
        var recordId = item.getRecordId();

        // The target is loaded before the revision, so if the target load fails, the history store
        // is never queried.
        var targetDoc = converter.loadTargetDocument(recordId, targetConfig, connection);
        var sourceDoc = fetchRevision(recordId.toString(), historyIndex, collectionName, secureStore);

        var docPair = new DocumentPair(sourceDoc, targetDoc);

        return converter.toResult(docPair, item, ignoredFields);
    }

    /**
     * Fetches the revision of the record from the history store. Any failure, including a missing record,
     * is thrown as StoreException.
     */
    protected Document fetchRevision(String recordId, HistoryIndex historyIndex, String collectionName, SecureStore secureStore) throws StoreException {
        try {
            // Uses fetchFirst rather than the fetchItem call that the snapshot-based tasks use;
            // the record id arrives already converted to a string.
            return RevisionMapper.toDocument(secureStore
                    .fetchFirst(collectionName, recordId, historyIndex)
                    .orElseThrow(() -> new RuntimeException("No such document with id: " + recordId + " in Collection History")));
        } catch (Exception e) {
            // Because buildResult passes StoreException on unchanged, run fails the batch with
            // this wrapper rather than with the underlying exception.
            throw new StoreException(e);
        }
    }
}
