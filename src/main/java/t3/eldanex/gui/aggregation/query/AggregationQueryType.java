/*
 * Stores an aggregation pipeline's text as a bookmark entry with no name; kind() and getItemType()
 * both answer AGGREGATION, which toMap writes and fromMap switches on.
 */
package t3.eldanex.gui.aggregation.query;

import java.time.Instant;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.resources.QueryKind;

/**
 * An aggregation pipeline saved in the bookmark tree.
 */
public class AggregationQueryType extends BookmarkEntry {

    public AggregationQueryType(String pipeline, Instant date) {
        super(null, pipeline, date);
    }

    public static QueryKind kind() {
        return QueryKind.AGGREGATION;
    }

    @Override
    public QueryKind getItemType() {
        return kind();
    }
}
