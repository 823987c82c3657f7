package t3.i.model;

/**
 * Which documents of a collection an analysis reads.
 */
public enum ScanMode {
    ALL_DOCS("All documents"),
    FIRST_DOCS("First documents"),
    LAST_DOCS("Last documents"),
    RANDOM_DOCS("Random sampling");

    private final String label;

    ScanMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // The panel's combo lists these labels and maps items back by ordinal, so the constant
        // order is the item order.
        return label;
    }
}
