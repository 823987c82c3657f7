package t3.eldanex.gui;

/**
 * The kinds of server object that a panel shows.
 */
public enum NodeType {
    /**
     * openCollection passes this for a collection's documents tab.
     */
    COLLECTION
}
