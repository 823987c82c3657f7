package t3.schema.model.stats;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.Multiset;

/**
 * How often the sampled string values occur, for a chart of the most frequent ones.
 */
public class StringCounts {
    /**
     * The most entries getTopEntries returns.
     */
    static final int TOP_COUNT = 10;

    private final Multiset<Object> sample;

    public StringCounts(Multiset<Object> sample) {
        this.sample = sample;
    }

    /**
     * The most frequent values with their counts, the largest first; equal counts in value order.
     */
    public Collection<Map.Entry<String, Double>> getTopEntries() {
        // Negating the count puts the largest first, and ties fall back to toString order so the
        // result does not depend on the multiset's order. E.g. a=3, b=5, c=3 gives b, a, c.
        return sample.entrySet().stream()
                .sorted(Comparator.comparingInt((Multiset.Entry<Object> e) -> -e.getCount())
                        .thenComparing(e -> e.getElement().toString()))
                .limit(TOP_COUNT)
                .map(e -> new AbstractMap.SimpleEntry<>(e.getElement().toString(), (double) e.getCount()))
                .collect(Collectors.toList());
    }

    /**
     * Counts every occurrence, including values outside the top ten. E.g. it is 100 when the top
     * entries add up to 80.
     */
    public double getTotal() {
        return sample.size();
    }

    public String getTooltipFormat() {
        return "The value '%s' makes up %s of the sampled values.";
    }
}
