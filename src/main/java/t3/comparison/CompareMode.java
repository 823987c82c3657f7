package t3.comparison;

/**
 * Which fields of two matched records are compared.
 */
public enum CompareMode {
    ALL_FIELDS("All Fields"),
    SPECIFIC_FIELDS("Specific Fields"),
    ALL_FIELDS_EXCEPT_IGNORED("All Fields Except Ignored");

    /**
     * The display text; fromString matches it exactly and case-sensitively, so changing a text
     * changes which stored strings parse back to this mode.
     */
    private final String text;

    CompareMode(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Parses the display text from toString; anything unrecognised becomes ALL_FIELDS.
     */
    public static CompareMode fromString(String s) {
        for (CompareMode mode : values()) {
            if (mode.text.equals(s)) {
                return mode;
            }
        }
        // Null and any unrecognised text both end here, because the loop calls equals on the
        // mode's text, never on s.
        return ALL_FIELDS;
    }
}
