package t3.resources.shared;

/**
 * A saved connection as listed beside others: named.
 */
public interface SharedConnectionEntry {

    /**
     * QueryMetadata implements this with its own stored name.
     */
    String getName();
}
