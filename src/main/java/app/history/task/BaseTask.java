/*
 * Runs one slice of a shared task-item list and turns each item into a TaskResult. Items whose
 * record id is in the context's document cache are compared straight from the cached source and
 * target documents. All other items go to the subclass's buildResult. The batch either completes
 * through the context with every result at once or fails through it, so partial results are never
 * reported.
 */
package app.history.task;

import com.mongodb.MongoInterruptedException;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.comparison.RecordConverter;
import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.DocumentPair;
import t3.comparison.model.result.TaskResult;
import t3.history.cache.CacheKey;
import t3.history.execution.TaskContext;
import secure.store.StoreException;
import t3.utils.InterruptedTaskException;

/**
 * Base task containing processing logic of runnable task.
 */
public abstract class BaseTask implements Runnable {
    /**
     * TaskContext instance providing task-related resources.
     */
    protected final TaskContext context;

    /**
     * Constructs BaseTask instance with provided context.
     */
    public BaseTask(TaskContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            var taskItems = this.context.getTaskItems();
            var startIndex = this.context.getStartIndex();
            var batchSize = this.context.getBatchSize();

            var config = this.context.getConfig();
            var cachedLookup = this.context.getDocumentCache();
            var ignoredFields = config.getIgnoredFields();
            List<TaskResult> results = new ArrayList<>();
            // The slice runs from startIndex to startIndex plus batchSize, capped at the list
            // size. With 10 items, startIndex 8 and batchSize 5, it covers indices 8 and 9. A
            // startIndex past the list size makes subList throw, which fails the task.
            var batch = taskItems.subList(startIndex, Math.min(startIndex + batchSize, taskItems.size()));

            for (TaskItem item : batch) {
                // Checked before each item so that an interrupt stops the batch between records;
                // throwing here skips the call to complete.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedTaskException();

                var recordId = item.getRecordId();
                var converter = new RecordConverter(config);
                var key = CacheKey.of(recordId);

                // cached documents skip the lookup done by the subclass
                if (cachedLookup.contains(key)) {
                    var targetDoc = cachedLookup.getTarget(key);
                    var sourceDoc = cachedLookup.getSource(key);
                    results.add(converter.toResult(new DocumentPair(sourceDoc, targetDoc), item, ignoredFields));
                    continue;
                }

                results.add(buildResult(item, converter));
            }

            this.context.complete(results);
        } catch (MongoInterruptedException e) {
            Logger.error(e);
            this.context.fail(new InterruptedTaskException());
            // Both failure paths report the failure to the context first and then set the thread's
            // interrupt flag again.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Logger.error(e);
            this.context.fail(e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds result for provided task item and recordConverter.
     */
    abstract TaskResult buildResult(TaskItem item, RecordConverter converter) throws StoreException;
}
