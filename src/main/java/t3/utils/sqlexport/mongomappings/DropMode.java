package t3.utils.sqlexport.mongomappings;

/**
 * What a migration does with a table of the same name that exists on the target already.
 */
public enum DropMode {
    NO_DROP("Keep existing tables"),
    DROP("Drop existing tables"),
    DROP_CASCADE("Drop existing tables with cascade");

    private final String description;

    DropMode(String description) {
        this.description = description;
    }

    /**
     * For display only; CollectionMapping.toMap stores name() instead.
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Returns the description, so lists and combos show it instead of the constant's name.
        return description;
    }
}
