/*
 * Copies a sample's counts of Boolean.TRUE and Boolean.FALSE at construction, so later changes to
 * the multiset leave them as they were.
 */
package t3.schema.model.stats;

import com.google.common.collect.Multiset;

/**
 * How many sampled boolean values are true and how many false.
 */
public class BooleanCounts {
    private final long trueCount;
    private final long falseCount;

    public BooleanCounts(Multiset<Object> sample) {
        trueCount = sample.count(Boolean.TRUE);
        falseCount = sample.count(Boolean.FALSE);
    }

    public long getTrueCount() {
        return trueCount;
    }

    public long getFalseCount() {
        return falseCount;
    }

    /**
     * Counts only true and false, e.g. 3 and 1 give 4.0.
     */
    public double getTotal() {
        return trueCount + falseCount;
    }
}
