/*
 * Bookmark entry for a saved SQL query, created with no parent and the query text.
 */
package t3.utils.sql;

import java.time.Instant;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.resources.QueryKind;

/**
 * An SQL query saved in the bookmark tree.
 */
public class SqlQueryType extends BookmarkEntry {

    public SqlQueryType(String sql, Instant date) {
        super(null, sql, date);
    }

    public static QueryKind kind() {
        return QueryKind.SQL_QUERY;
    }

    /**
     * Always reports QueryKind.SQL_QUERY, the same value as the static kind().
     */
    @Override
    public QueryKind getItemType() {
        return kind();
    }
}
