package t3.utils.data.paging;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.registry.query.QueryBase;

/**
 * The first read of a query: its first pages and the number of its results.
 */
public class InitialPageTask extends NextPageTask {
    public InitialPageTask(ConnectionEnvironment connection, QueryBase query, int start, int maxPages, int pageSize,
            PageCallback callback) {
        super(connection, query, start, maxPages, pageSize, callback);
    }

    @Override
    protected long countTotal() {
        // Only the first read counts; a NextPageTask reports -1 instead.
        return query.count(0);
    }
}
