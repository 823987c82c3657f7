package t3.model.changes;

import org.pmw.tinylog.Logger;

/**
 * Writes the changes made here to shared resources to the program's log.
 */
public final class ChangeLog {
    /**
     * Only static use; the private constructor keeps it from being instantiated.
     */
    private ChangeLog() {
    }

    public static void record(String sourceId, String objectId) {
        Logger.info("Shared resource {0} changed in {1}", objectId, sourceId);
    }
}
