package t3.utils.data.paging;

import java.util.List;

import app.utils.document.KeyedDocument;

/**
 * Receives the outcome of a page read; called on the reading thread.
 */
public interface PageCallback {
    /**
     * The documents read from start on; total is the number of results of the query, or -1 when
     * it was not counted.
     */
    void pageRead(int start, List<KeyedDocument> documents, long total);

    /**
     * Called in place of pageRead when the read throws.
     */
    void failed(Throwable error);
}
