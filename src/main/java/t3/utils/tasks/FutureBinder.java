package t3.utils.tasks;

import java.util.concurrent.Future;

import t3.utils.data.paging.NextPageTask;
import t3.utils.docsview.QueryExecution;

/**
 * Ties a background read to its run, so that cancelling the run interrupts the read and the read
 * drops what it has.
 */
public final class FutureBinder {
    private FutureBinder() {
    }

    /**
     * The execution keeps the future and the task keeps the execution.
     */
    public static void bind(QueryExecution execution, Future<?> future, NextPageTask task) {
        execution.setFuture(future);
        task.setExecution(execution);
    }
}
