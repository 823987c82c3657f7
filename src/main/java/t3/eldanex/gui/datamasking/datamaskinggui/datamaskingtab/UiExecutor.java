package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * Runs work on the UI thread and returns once it has run.
 */
public interface UiExecutor {
    /**
     * Callers block until the runnable has finished on the UI thread.
     */
    void execute(Runnable runnable);
}
