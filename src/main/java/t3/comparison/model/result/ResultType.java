package t3.comparison.model.result;

/**
 * How the source and target of one record compare.
 */
public enum ResultType {
    EQUAL("Equal"),
    DIFFERENT("Different"),
    ONLY_IN_SOURCE("Only in source"),
    ONLY_IN_TARGET("Only in target"),
    /**
     * Both documents are null. Like the one-sided types, this carries an empty differences list.
     */
    MISSING("Missing in both");

    private final String text;

    ResultType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
