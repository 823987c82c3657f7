package app.utils.connman;

import java.time.ZonedDateTime;

import org.pmw.tinylog.Logger;

/**
 * Usage statistics of the connection manager, written to the log.
 */
public final class UsageEvents {

    private UsageEvents() {
    }

    public static void record(ZonedDateTime time, String area, String name, String action, boolean ok) {
        // Logged at info level. When ok is false, the action is written as "cancelled".
        Logger.info("Usage {0}: {1} \"{2}\" {3} at {4}", area, action, name, ok ? "done" : "cancelled", time);
    }
}
