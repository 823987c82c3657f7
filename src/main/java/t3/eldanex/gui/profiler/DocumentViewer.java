/*
 * Shows one page of profiler entries in a JFace table, with a status label above it, and
 * implements ResultsView so that a paging query can feed it. A query run is attached through
 * setExecution, and progress then arrives as showLoading, showPage or showError. After each page
 * or error the onPage callback fires, and the owner reads getStart, getCount and getTotal to
 * decide which paging buttons to enable.
 */
package t3.eldanex.gui.profiler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

import app.utils.document.CommandField;
import app.utils.document.KeyedDocument;
import t3.eldanex.gui.profiler.support.ProfileField;
import t3.utils.ErrorText;
import t3.utils.docsview.QueryExecution;
import t3.utils.docsview.ResultsView;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;

/**
 * The profiled operations of one page in a table, one column per {@link ProfileField}, with a line
 * above that tells which page is shown.
 */
class DocumentViewer implements ResultsView {
    final Table control;
    final Label pageLabel;
    private final TableViewer viewer;
    private final Runnable onPage;
    private QueryExecution execution;
    /**
     * Zero-based index of the first entry in the page shown; stays 0 until the first page arrives.
     */
    private int start;
    /**
     * Number of entries in the page shown; 0 before any page and for an empty page.
     */
    private int count;
    /**
     * Total number of entries last reported; a page that reports a negative total leaves it
     * unchanged.
     */
    private long total;

    /**
     * onPage runs whenever a page was shown, so that the owner can update its paging buttons.
     */
    DocumentViewer(Composite parent, Runnable onPage) {
        this.onPage = onPage;
        pageLabel = new Label(parent, SWT.NONE);
        pageLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // SINGLE selection matches getSelectedDocument, which only ever reads the first selected
        // element.
        viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        control = viewer.getTable();
        control.setHeaderVisible(true);
        control.setLinesVisible(true);
        control.setLayoutData(GridDataBuilder.create().grab(true, true).hint(SWT.DEFAULT, FutureUtils.scale(200)).build());
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // One column per ProfileField in enum order; each label provider captures its own field,
        // so every column reads a different child of the row.
        for (ProfileField field : ProfileField.values()) {
            TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
            column.getColumn().setText(field.getTitle());
            // The generated command column is 360 scaled units wide against 120 for the others,
            // because it holds whole shell commands.
            column.getColumn().setWidth(FutureUtils.scale(field == ProfileField.GENERATED_COMMAND ? 360 : 120));
            column.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    // Elements are the KeyedDocuments that showPage passes as input; a row without
                    // this child gets an empty cell through text.
                    return text(((KeyedDocument) element).getChild(field.getFieldName()));
                }
            });
        }
    }

    /**
     * Turns a field into cell text: a null field or value gives "", a Date is formatted with
     * milliseconds in the default time zone, and anything else uses its toString.
     */
    private static String text(CommandField field) {
        if (field == null || field.getValue() == null) {
            return "";
        }
        if (field.getValue() instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) field.getValue());
        }
        return field.getValue().toString();
    }

    TableViewer getViewer() {
        return viewer;
    }

    /**
     * The operation selected in the table, or null.
     */
    KeyedDocument getSelectedDocument() {
        // Null when nothing is selected, because the first element of an empty selection is null.
        return (KeyedDocument) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
    }

    int getStart() {
        return start;
    }

    int getCount() {
        return count;
    }

    long getTotal() {
        return total;
    }

    /**
     * A new run replaces the one still reading, which is cancelled.
     */
    @Override
    public void setExecution(QueryExecution execution) {
        // Setting the same run again cancels nothing; only a different run that was still attached
        // is cancelled.
        if (this.execution != null && this.execution != execution) {
            this.execution.cancel();
        }
        this.execution = execution;
    }

    @Override
    public QueryExecution getExecution() {
        return execution;
    }

    @Override
    public void showLoading(int from) {
        // The label is one-based, so from = 0 reads as "from 1".
        pageLabel.setText("Loading the operations from " + (from + 1) + "...");
    }

    @Override
    public void showPage(int from, List<KeyedDocument> documents, long all) {
        start = from;
        count = documents.size();
        // A negative total means this page does not know the count, so the last one is kept; e.g.
        // showPage(20, 20 entries, -1) after a total of 57 reads "Operations 21 to 40 of 57".
        if (all >= 0) {
            total = all;
        }
        viewer.setInput(documents);
        pageLabel.setText(count == 0 ? "No operations were recorded."
                : "Operations " + (start + 1) + " to " + (start + count) + " of " + total);
        // Relayout so that the parent recomputes sizes for the label's new text.
        pageLabel.getParent().layout();
        // Runs after start, count and total are updated, so the owner's buttons see the new
        // values.
        onPage.run();
    }

    @Override
    public void showError(Throwable error) {
        pageLabel.setText("Could not read the operations: " + ErrorText.describe(error));
        // Also fires on error, so the buttons are refreshed even though start, count and total
        // still describe the last page shown.
        onPage.run();
    }

    @Override
    public Control getControl() {
        return control;
    }
}
