package t3.utils.docsview;

import java.util.concurrent.Future;

import t3.utils.registry.query.QueryBase;

/**
 * One run of a query in the background; cancelling it stops the run and drops its results.
 */
public class QueryExecution {
    private final QueryBase query;
    private volatile Future<?> future;
    private volatile boolean cancelled;

    public QueryExecution(QueryBase query) {
        this.query = query;
    }

    public QueryBase getQuery() {
        return query;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        // The flag is set before the interrupt, so a task woken by the interrupt sees the cancel.
        // Cancelling before setFuture sets only the flag, and a future set later is not cancelled.
        cancelled = true;
        if (future != null) {
            future.cancel(true);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
