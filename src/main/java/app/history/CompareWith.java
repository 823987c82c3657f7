package app.history;

import java.util.function.Function;

import app.history.task.BaseTask;
import app.history.task.LatestTask;
import app.history.task.RevisionTask;
import app.history.task.SnapshotTask;
import t3.history.execution.TaskContext;

/**
 * What the documents are compared with: the live documents with the latest snapshot or with the
 * revisions of an entry, or the two halves of the latest snapshot with each other.
 */
public enum CompareWith {
    LATEST("Compare with Latest", LatestTask::new),
    REVISION("Compare with Revision", RevisionTask::new),
    SNAPSHOT("Compare Snapshot", SnapshotTask::new);

    private final String text;
    /**
     * Each value builds a new task from the context of one batch.
     */
    private final Function<TaskContext, BaseTask> task;

    CompareWith(String text, Function<TaskContext, BaseTask> task) {
        this.text = text;
        this.task = task;
    }

    public BaseTask createTask(TaskContext context) {
        return task.apply(context);
    }

    @Override
    public String toString() {
        // The text labels the comparison's button in the history panel.
        return text;
    }
}
