package t3.schema.model.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.schema.model.RangeBucket;

/**
 * Sampled numbers, split into ranges of equal width between the smallest and the largest.
 */
public class ValueStats {
    static final int BUCKET_COUNT = 10;

    private final List<Number> values;

    public ValueStats(List<Number> values) {
        this.values = values;
    }

    /**
     * The ranges with the share of values in each; one range when all values are equal, none when
     * there are no values. A value equal to the upper bound of the last range falls in it.
     */
    public Optional<List<RangeBucket>> getBuckets() {
        if (values.isEmpty()) {
            return Optional.empty();
        }
        final double min = values.stream().mapToDouble(Number::doubleValue).min().getAsDouble();
        final double max = values.stream().mapToDouble(Number::doubleValue).max().getAsDouble();
        // When all values are equal the width is 0 for any count, so a single range holds them
        // all.
        final int count = min == max ? 1 : BUCKET_COUNT;
        final double width = (max - min) / count;
        final long[] counts = new long[count];
        for (Number value : values) {
            // The cast floors the offset. E.g. with min 0, max 100 and width 10, the value 37
            // falls in range 3; 100 gives 10, which the next line clamps into range 9.
            final int index = width == 0 ? 0 : (int) ((value.doubleValue() - min) / width);
            counts[Math.min(index, count - 1)]++;
        }
        final List<RangeBucket> buckets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The last upper bound is max itself rather than min + width * count, so rounding
            // cannot leave it short of max.
            final double upper = i == count - 1 ? max : min + width * (i + 1);
            // The share is the range's count over all values, so the shares add up to 1.
            buckets.add(new RangeBucket(min + width * i, upper, (double) counts[i] / values.size()));
        }
        return Optional.of(buckets);
    }

    public String getTooltipFormat() {
        return "%s of the values lie between %s and %s.";
    }
}
