package t3.utils;

/**
 * A daemon thread with a name, so that background work shows up in thread dumps and never keeps
 * the program alive.
 */
public class NamedThread extends Thread {
    public NamedThread(Runnable runnable, String name) {
        super(runnable, name);
        // Set in the constructor because daemon status can only change before the thread starts.
        setDaemon(true);
    }
}
