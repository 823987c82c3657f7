package app.utils.document;

/**
 * How arrays are merged.
 */
public enum ArrayMergeMode {
    /**
     * SQUASH is the only merge mode this enum offers.
     */
    SQUASH
}
