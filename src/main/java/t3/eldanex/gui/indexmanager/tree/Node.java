package t3.eldanex.gui.indexmanager.tree;

/**
 * An index of a collection as the index tree shows it: its name and its kind, e.g. "Clustered".
 */
public class Node {
    /**
     * Fixed when the node is built; the name and kind are stored as given, without checks.
     */
    private final String name;
    private final String type;

    public Node(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
