package t3.eldanex.gui;

import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import app.utils.document.CommandField;
import app.utils.document.DocsContainer;
import app.utils.document.KeyedDocument;
import t3.utils.NamedThread;
import t3.utils.convert.DocumentConverter;
import t3.utils.registry.query.FindQuery;
import t3.utils.registry.query.QueryBase;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.WidgetFactory;

/**
 * Shows the result of a query on a collection: the query and the document count above, a page of
 * documents below as a tree of fields with their values and types, with buttons to page on and back.
 */
public class DataPanel extends Composite {
    /**
     * The page buttons move offset by exactly this many documents, and readPage stops after this
     * many.
     */
    static final int PAGE_SIZE = 50;

    private final QueryBase query;
    private final DocsContainer results;
    private final Label summary;
    private final Button previous;
    private final Button next;
    private final TreeViewer viewer;
    /**
     * The zero-based position of the page's first document. Only the page buttons change it, and
     * refresh reads it on the background thread.
     */
    private int offset;

    private DataPanel(Composite parent, ConnectionEnvironment context, String database, String collection,
            QueryBase query) {
        super(parent, SWT.NONE);
        this.query = query;
        results = DocsContainer.create(context, database + "." + collection, collection);
        setLayout(LayoutBuilder.create().numColumns(3).build());
        summary = new Label(this, SWT.NONE);
        summary.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        summary.setText(describeQuery() + "   Loading...");
        // The layout has three columns, so creating the summary, then Previous, then Next puts
        // them on one row. The tree then spans all three columns below.
        previous = addPageButton("Previous", -PAGE_SIZE);
        next = addPageButton("Next", PAGE_SIZE);
        Tree tree = (Tree) WidgetFactory.treeFactoryHeader.createWidget(this);
        tree.setLayoutData(GridDataBuilder.create().grab(true, true).span(3, 1).build());
        viewer = new TreeViewer(tree);
        viewer.setContentProvider(new FieldContentProvider());
        addColumn("Key", 260, this::getKeyText);
        addColumn("Value", 360, field -> field.toString());
        addColumn("Type", 120, field -> field.getType().toString());
    }

    /**
     * A panel that runs the query, or a find of all documents when none is given, and shows its
     * results once read. The node type is the kind of object the results come from.
     */
    public static DataPanel create(Composite parent, ConnectionEnvironment context, String database,
            String collection, NodeType nodeType, Optional<QueryBase> query) {
        DataPanel panel = new DataPanel(parent, context, database, collection,
                query.orElseGet(() -> FindQuery.withConnection(context, database, collection)));
        panel.refresh();
        return panel;
    }

    /**
     * Runs the query on the connection, e.g. once a restored tab has it, and reads again.
     */
    public void setContext(ConnectionEnvironment context) {
        query.setConnection(context);
        refresh();
    }

    /**
     * Reads the page of documents and the count in the background.
     */
    public void refresh() {
        if (query.getCollection() == null) {
            // a panel on a whole database, such as that of a roles tab, has no documents of its own
            summary.setText(query.getDatabase());
            return;
        }
        // The page and count are read off the UI thread. Widgets are touched only inside
        // runAsyncIfNotDisposed, which skips the update once the panel is gone.
        new NamedThread(() -> {
            try {
                List<KeyedDocument> documents = readPage();
                long count = query.count(0);
                FutureUtils.runAsyncIfNotDisposed(this, () -> show(documents, count));
            } catch (RuntimeException e) {
                Logger.error(e, "Could not read {}", query);
                FutureUtils.runAsyncIfNotDisposed(this,
                        () -> summary.setText(describeQuery() + "   Could not read the documents: " + e.getMessage()));
            }
        }, "DataPanel " + query.getDatabase() + "." + query.getCollection()).start();
    }

    private List<KeyedDocument> readPage() {
        List<KeyedDocument> documents = new ArrayList<>();
        // try-with-resources closes the cursor even when reading or converting a document throws.
        try (MongoCursor<Document> cursor = query.open(offset).iterator()) {
            // Stops at PAGE_SIZE even when the cursor holds more documents.
            while (cursor.hasNext() && documents.size() < PAGE_SIZE) {
                KeyedDocument document = DocumentConverter.fromDocument(cursor.next());
                // The position is one-based across pages, so at offset 50 the documents are
                // numbered 51 to 100. It is shown as "(51)" in the Key column.
                document.setIndex(offset + documents.size() + 1);
                documents.add(document);
            }
        }
        return documents;
    }

    private void show(List<KeyedDocument> documents, long count) {
        results.clear();
        results.addAll(documents);
        viewer.setInput(results);
        // min(1, size) keeps an empty page reading "Documents 0 to 0" at offset 0. At offset 50
        // with 20 documents the text reads "Documents 51 to 70 of 70".
        summary.setText(describeQuery() + "   Documents " + (offset + Math.min(1, documents.size())) + " to "
                + (offset + documents.size()) + " of " + count);
        previous.setEnabled(offset > 0);
        // Next is enabled only while documents lie beyond this page; for example, 50 + 50 < 120
        // leaves it enabled.
        next.setEnabled(offset + documents.size() < count);
        layout();
    }

    /**
     * A button that reads the page that many documents on, or back when negative; enabled where
     * there is such a page.
     */
    private Button addPageButton(String text, int step) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(text);
        // Stays disabled until show has a page and a count. These enabled states are what keep
        // offset between 0 and count.
        button.setEnabled(false);
        button.addListener(SWT.Selection, event -> {
            offset += step;
            refresh();
        });
        return button;
    }

    private String describeQuery() {
        return "db." + query.getCollection() + ".find(" + query.getFilterText() + ")";
    }

    private String getKeyText(CommandField field) {
        if (field instanceof KeyedDocument) {
            KeyedDocument document = (KeyedDocument) field;
            // Top-level rows show their position and key value; fields below them show their name.
            return "(" + document.getIndex() + ") " + document.getValueByKey();
        }
        return field.getName();
    }

    private void addColumn(String title, int width, Function<CommandField, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(FutureUtils.scale(width));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Every element is cast to CommandField; FieldContentProvider yields nothing else.
                return text.apply((CommandField) element);
            }
        });
    }

    /**
     * The documents of a DocsContainer and, below them, their fields.
     */
    private static class FieldContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // The input must be the DocsContainer set in show.
            return ((DocsContainer) input).toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            return ((CommandField) element).getChildren().toArray();
        }

        @Override
        public Object getParent(Object element) {
            return ((CommandField) element).getParent();
        }

        @Override
        public boolean hasChildren(Object element) {
            return ((CommandField) element).getChildCount() > 0;
        }
    }
}
