package t3.eldanex.gui.profiler.model;

import org.bson.Document;

/**
 * The profiling settings of one database as the server reports them.
 */
public class ProfilingStatus {
    private final int level;
    /**
     * Threshold in milliseconds for level 1 without a filter; 0 when the reply has none.
     */
    private final int slowMs;
    private final Document filter;

    public ProfilingStatus(int level, int slowMs, Document filter) {
        this.level = level;
        this.slowMs = slowMs;
        this.filter = filter;
    }

    /**
     * Level 1 (filtered or slow operations) and 2 (all operations) record; 0 is off.
     */
    public boolean isEnabled() {
        return level > 0;
    }

    public int getLevel() {
        return level;
    }

    public int getSlowMs() {
        return slowMs;
    }

    /**
     * The filter that chooses the recorded operations, or null when none is set.
     */
    public Document getFilter() {
        return filter;
    }
}
