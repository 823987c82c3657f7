package t3.eldanex.gui.collection;

import t3.resources.QueryKind;

/**
 * The kind of the find queries saved from a collection's tab.
 */
public final class CollectionQueryType {
    /**
     * No instances; only the static kind() is used.
     */
    private CollectionQueryType() {
    }

    public static QueryKind kind() {
        return QueryKind.COLLECTION;
    }
}
