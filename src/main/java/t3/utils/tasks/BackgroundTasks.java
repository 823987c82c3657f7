package t3.utils.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t3.utils.NamedThread;

/**
 * The threads that the program's background reads run on; they never keep the program alive.
 */
public final class BackgroundTasks {
    /**
     * Threads are made on demand and reused while idle; each one is a NamedThread called
     * "Background task".
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool(
            runnable -> new NamedThread(runnable, "Background task"));

    private BackgroundTasks() {
    }
}
