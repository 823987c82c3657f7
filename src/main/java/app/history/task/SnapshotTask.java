/*
 * Compares two documents that both come from one stored history item, its source and target parts,
 * so no live connection is read.
 */
package app.history.task;

import t3.comparison.RecordConverter;
import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.DocumentPair;
import t3.comparison.model.result.TaskResult;
import t3.history.execution.TaskContext;
import t3.history.mapping.document.DocumentMapper;
import secure.store.StoreException;

public class SnapshotTask extends BaseTask {
    /**
     * Constructs SnapshotTask with given context.
     */
    public SnapshotTask(TaskContext context) {
        super(context);
    }

    @Override
    protected TaskResult buildResult(TaskItem item, RecordConverter converter) throws StoreException {
        var secureStore = this.context.getSecureStore();
        var historyIndex = this.context.getHistoryIndex();
        var config = this.context.getConfig();
        var ignoredFields = config.getIgnoredFields();
        var collectionName = config.getSourceConfig().getCollectionName();
        var recordId = item.getRecordId();

        // A missing history item throws a RuntimeException before any mapping happens, and that
        // fails the whole batch in run.
        var snapshotDocs = DocumentMapper.toSnapshot(secureStore
                .fetchItem(collectionName, recordId.toString(), historyIndex)
                .orElseThrow(() -> new RuntimeException("No such document with id: " + recordId + " in Collection History")));

        // Target and source are taken as recorded in the same snapshot, so the comparison shows
        // the stored state rather than the current database.
        var targetDoc = snapshotDocs.target;
        var sourceDoc = snapshotDocs.source;
        var docPair = new DocumentPair(sourceDoc, targetDoc);

        return converter.toResult(docPair, item, ignoredFields);
    }
}
