package t3.utils.widgets;

/**
 * Something that opens when its row is double-clicked or its icon is clicked.
 */
interface TableTarget {
    /**
     * Takes no arguments, so each target must carry what it needs itself.
     */
    void activate();

    IconSpec getIconSpec();
}
