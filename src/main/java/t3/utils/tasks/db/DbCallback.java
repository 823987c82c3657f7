package t3.utils.tasks.db;

/**
 * Runs after a {@link DbTask}, on the thread its runner chose, knowing whether the task failed.
 */
public abstract class DbCallback implements Runnable {
    private Throwable error;

    /**
     * Records what the task threw; null when it completed.
     */
    public void setError(Throwable error) {
        // isFailed and getResult report the value last set here; null counts as success.
        this.error = error;
    }

    public boolean isFailed() {
        return error != null;
    }

    /**
     * The outcome of the task: what it threw, or null when it completed.
     */
    public Throwable getResult() {
        return error;
    }
}
