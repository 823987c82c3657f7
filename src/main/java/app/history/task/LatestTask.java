/*
 * Builds a result by comparing the live target document, loaded through the context's connection,
 * with the stored history item for the same record id.
 */
package app.history.task;

import org.bson.Document;

import t3.comparison.RecordConverter;
import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.DocumentPair;
import t3.comparison.model.result.TaskResult;
import t3.history.execution.TaskContext;
import t3.history.mapping.document.DocumentMapper;
import secure.store.StoreException;

public class LatestTask extends BaseTask {
    /**
     * Constructs LatestTask instance of context providing TaskContext.
     */
    public LatestTask(TaskContext context) {
        super(context);
    }

    @Override
    protected TaskResult buildResult(TaskItem item, RecordConverter converter) throws StoreException {
        var secureStore = this.context.getSecureStore();
        var historyIndex = this.context.getHistoryIndex();
        var config = this.context.getConfig();
        var connection = this.context.getConnection();

        var ignoredFields = config.getIgnoredFields();
        var collectionName = config.getSourceConfig().getCollectionName();
        var targetConfig = config.getTargetConfig();
        var recordId = item.getRecordId();

        var targetDoc = converter.loadTargetDocument(recordId, targetConfig, connection);

        // A record absent from history raises a RuntimeException, not a StoreException; it reaches
        // the general catch in run and fails the whole batch.
        var snapshotRecord = secureStore
                .fetchItem(collectionName, recordId.toString(), historyIndex)
                .orElseThrow(() -> new RuntimeException("No such document with id: " + recordId + " in Collection History"));

        Document sourceDoc;

        // When a live target exists, the source is rebuilt from the history item against that
        // target. Without one, the snapshot's own source part is used and targetDoc stays null in
        // the pair.
        if (targetDoc != null) {
            sourceDoc = DocumentMapper.toSource(snapshotRecord, targetDoc);
        } else {
            sourceDoc = DocumentMapper.toSnapshot(snapshotRecord).source;
        }

        var docPair = new DocumentPair(sourceDoc, targetDoc);

        return converter.toResult(docPair, item, ignoredFields);
    }
}
