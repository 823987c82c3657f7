/*
 * Pairs a CompletableFuture with the optional thread that runs its work, so callers can interrupt
 * that thread.
 */
package t3.eldanex.gui.profiler;

import java.util.concurrent.CompletableFuture;

import t3.utils.NamedThread;

public class TrackedFuture {
    private final CompletableFuture future;
    private NamedThread worker;

    public TrackedFuture(CompletableFuture future) {
        this.future = future;
    }

    public TrackedFuture(CompletableFuture future, NamedThread worker) {
        this.future = future;
        this.worker = worker;
    }

    public void interrupt() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    public CompletableFuture getFuture() {
        return future;
    }

    public boolean isComplete() {
        // Reports complete whenever no worker was given, even while the future itself is still
        // pending; interrupt likewise does nothing in that case.
        return worker == null || future.isDone();
    }
}
