package t3.schema.model;

import t3.utils.NumberFormats;

/**
 * One range of numeric values, from lower up to upper, and the share of the values in it.
 */
public class RangeBucket {
    public final double lower;
    public final double upper;
    private final double share;

    public RangeBucket(double lower, double upper, double share) {
        this.lower = lower;
        this.upper = upper;
        this.share = share;
    }

    public double getShare() {
        return share;
    }

    /**
     * Both ends go through NumberFormats and are joined by " - ".
     */
    public String getLabel() {
        return NumberFormats.format(lower) + " - " + NumberFormats.format(upper);
    }

    /**
     * The label doubles as toString, so printing a bucket shows its range.
     */
    @Override
    public String toString() {
        return getLabel();
    }
}
