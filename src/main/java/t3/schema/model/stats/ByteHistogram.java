package t3.schema.model.stats;

import java.util.Map;

/**
 * Counts keyed by BSON type byte, e.g. of the elements of arrays.
 */
public class ByteHistogram {
    private final Map<Integer, Long> counts;

    /**
     * The map is kept as given, not copied, so later changes to it show here.
     */
    public ByteHistogram(Map<Integer, Long> counts) {
        this.counts = counts;
    }

    public Map<Integer, Long> getCounts() {
        return counts;
    }

    /**
     * Two placeholders: the type first, then its share.
     */
    public String getTooltipFormat() {
        return "%s makes up %s of the elements.";
    }
}
