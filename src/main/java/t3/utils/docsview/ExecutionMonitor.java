package t3.utils.docsview;

import java.util.concurrent.Future;

import t3.utils.data.paging.NextPageTask;

/**
 * Follows a background read in its view: the view shows that it is loading, and a view that is
 * closed stops the read.
 */
public final class ExecutionMonitor {
    private ExecutionMonitor() {
    }

    public static void attach(ResultsView view, NextPageTask task, Future<?> future, QueryExecution execution) {
        // Must run on the UI thread, where ResultsView methods run.
        view.showLoading(task.getStart());
        view.getControl().addDisposeListener(event -> {
            // A read that has already finished is left alone when the view closes.
            if (!future.isDone()) {
                execution.cancel();
            }
        });
    }
}
