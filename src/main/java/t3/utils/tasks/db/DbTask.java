package t3.utils.tasks.db;

/**
 * Work against the database that runs in the background. It hands its results over by filling
 * the lists it was given and reports a failure by throwing.
 */
public abstract class DbTask {

    /**
     * Throwing reports the failure; returning normally means the task completed.
     */
    public abstract void execute() throws Exception;
}
