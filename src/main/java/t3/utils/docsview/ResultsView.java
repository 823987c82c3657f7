package t3.utils.docsview;

import java.util.List;

import org.eclipse.swt.widgets.Control;

import app.utils.document.KeyedDocument;

/**
 * A view of query results that pages are read into; its methods run on the UI thread.
 */
public interface ResultsView {
    /**
     * The run whose results the view shows next; results of other runs are dropped.
     */
    void setExecution(QueryExecution execution);

    QueryExecution getExecution();

    /**
     * Shows that the documents from start on are being read.
     */
    void showLoading(int start);

    /**
     * Shows the documents read from start on; total is -1 when the read did not count them.
     */
    void showPage(int start, List<KeyedDocument> documents, long total);

    void showError(Throwable error);

    /**
     * The control whose disposal cancels a running read, through ExecutionMonitor.
     */
    Control getControl();
}
