package t3.eldanex.gui.profiler.support;

import org.bson.Document;

import t3.eldanex.gui.profiler.model.ProfilingStatus;

/**
 * Reads the reply of the profile command.
 */
public final class ProfilingStatusParser {
    private ProfilingStatusParser() {
    }

    /**
     * "was" is the level in force, "slowms" the slow-operation threshold and "filter" the filter,
     * when one is set.
     */
    public static ProfilingStatus parse(Document reply) {
        // Missing or non-numeric values count as 0, so an unreadable level is taken as off.
        // intValue also accepts doubles and longs, e.g. 100.0 gives 100.
        Object level = reply.get("was");
        Object slowMs = reply.get("slowms");
        return new ProfilingStatus(level instanceof Number ? ((Number) level).intValue() : 0,
                slowMs instanceof Number ? ((Number) slowMs).intValue() : 0, reply.get("filter", Document.class));
    }
}
