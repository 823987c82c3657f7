package t3.utils.docsview.tableview;

/**
 * The order of a sorted column; Natural is the order the entries came in.
 */
public enum SortDirection {
    Ascending,
    /**
     * Declared between the two directions, which fixes the ordinals.
     */
    Natural,
    Descending
}
