package t3.utils.convert.tasks;

import java.util.concurrent.Executor;

import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;
import t3.utils.tasks.db.DbCallback;
import t3.utils.tasks.db.DbTask;
import t3.utils.widgets.FutureUtils;

/**
 * Runs a {@link DbTask} on a background thread, then its {@link DbCallback} through the given
 * executor, or on the UI thread when none is given.
 */
public final class AsyncRunner {

    private AsyncRunner() {
    }

    public static void run(DbTask task, Executor executor, DbCallback callback) {
        new NamedThread(() -> {
            try {
                task.execute();
            } catch (Exception e) {
                Logger.debug(e);
                // A failed task still runs its callback, with the error set. Only exceptions are
                // caught, so an Error ends the thread without running the callback.
                callback.setError(e);
            }
            if (executor != null) {
                executor.execute(callback);
            } else {
                FutureUtils.runAsync(callback);
            }
        }, task.getClass().getSimpleName()).start();
    }
}
