package t3.resources;

/**
 * Names the kind of resource that a store or tracker holds.
 */
public final class TreeItemSpec {
    private final TreeItem item;

    public TreeItemSpec(TreeItem item) {
        this.item = item;
    }

    public TreeItem getItem() {
        return item;
    }

    @Override
    public String toString() {
        // Gives the constant's name, not its description.
        return item.name();
    }
}
