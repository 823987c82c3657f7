/*
 * Analyses one collection on a background thread, shows the resulting field tree in four columns,
 * and charts whichever node is selected. analyze reads the scan mode and count on the UI thread,
 * then starts a named thread. That thread passes show, or an error update, to
 * runAsyncIfNotDisposed. show stores the analysis that selectedNode, the comment box and
 * writeReport all depend on, and only then enables the report button. Text typed into the comment
 * box is written into the selected node, or into the root node when nothing is selected.
 */
package t3.i;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.layout.Region;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import report.docs.DocumentWriter;
import report.docs.HtmlDocumentOutput;
import t3.eldanex.gui.GuiController;
import t3.i.chart.ChartSource;
import t3.i.model.DocumentNode;
import t3.i.model.FieldNode;
import t3.i.model.InstanceNode;
import t3.i.model.ScanMode;
import t3.i.model.SchemaAnalysis;
import t3.i.model.SchemaAnalyzer;
import t3.report.model.ReportWriterBase;
import t3.schema.model.stats.BooleanCounts;
import t3.schema.model.stats.ByteHistogram;
import t3.schema.model.stats.FieldKind;
import t3.schema.model.stats.StringCounts;
import t3.schema.model.stats.ValueStats;
import t3.utils.NamedThread;
import t3.utils.NumberFormats;
import t3.utils.gui.chart.StackedRegion;
import t3.utils.gui.charts.fx.swt.embed.EmbeddedComposite;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.WidgetFactory;

/**
 * The schema of a collection: reads documents with the chosen scan mode, shows the fields with
 * their types and how often they occur, the charts of the selected node, and writes the analysis
 * as a report.
 */
public class SchemaAnalysisPanel extends Composite {
    /**
     * Initial value of the document-count spinner, and so the count handed to the analysis that
     * open starts.
     */
    static final int DEFAULT_LIMIT = 1000;

    private final ConnectionEnvironment connection;
    private final String database;
    private final String collection;
    private final Combo scanMode;
    private final Spinner limit;
    private final Button analyzeButton;
    private final Button reportButton;
    private final Label status;
    private final TreeViewer viewer;
    private final Text comment;
    private final EmbeddedComposite charts;
    private final ChartSource chartSource = new ChartSource(460, 300, false);
    /**
     * Null until the first analysis finishes. selectedNode treats null as nothing to show.
     */
    private SchemaAnalysis analysis;

    public SchemaAnalysisPanel(Composite parent, ConnectionEnvironment connection, String database, String collection) {
        super(parent, SWT.NONE);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        setLayout(LayoutBuilder.create().build());

        final Composite bar = new Composite(this, SWT.NONE);
        // Seven columns hold, in creation order, the two labels, the combo, the spinner, the two
        // buttons and the status label.
        bar.setLayout(LayoutBuilder.create().numColumns(7).margins(0, 0, 0, 0).build());
        bar.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(bar, SWT.NONE).setText("Scan:");
        scanMode = new Combo(bar, SWT.READ_ONLY);
        scanMode.setItems(Arrays.stream(ScanMode.values()).map(ScanMode::toString).toArray(String[]::new));
        // The items were added in ScanMode.values() order, so the combo index equals the enum
        // ordinal; getScanMode relies on this.
        scanMode.select(ScanMode.RANDOM_DOCS.ordinal());
        new Label(bar, SWT.NONE).setText("Documents:");
        limit = new Spinner(bar, SWT.BORDER);
        // The spinner starts at 1000 and allows 1 up to Integer.MAX_VALUE, with no decimal digits,
        // steps of 100 and pages of 1000.
        limit.setValues(DEFAULT_LIMIT, 1, Integer.MAX_VALUE, 0, 100, 1000);
        // The count plays no part when every document is read, so the spinner is disabled for
        // ALL_DOCS. The programmatic select above fires no Selection event, so the spinner starts
        // enabled.
        scanMode.addListener(SWT.Selection, event -> limit.setEnabled(getScanMode() != ScanMode.ALL_DOCS));
        analyzeButton = new Button(bar, SWT.PUSH);
        analyzeButton.setText("Analyze");
        analyzeButton.addListener(SWT.Selection, event -> analyze());
        reportButton = new Button(bar, SWT.PUSH);
        reportButton.setText("Report...");
        // Stays disabled until show has stored an analysis for writeReport to use.
        reportButton.setEnabled(false);
        reportButton.addListener(SWT.Selection, event -> chooseReportFile());
        status = new Label(bar, SWT.NONE);
        status.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        final SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        final Composite left = new Composite(sash, SWT.NONE);
        left.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        final Tree tree = (Tree) WidgetFactory.treeFactoryHeader.createWidget(left);
        tree.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        viewer = new TreeViewer(tree);
        viewer.setContentProvider(new NodeContentProvider());
        addColumn("Field", 220, node -> node instanceof InstanceNode ? ((InstanceNode) node).getTypeName() : node.toString());
        // A field row lists its type instances by name, for example "String, Null"; instance rows
        // leave this column empty.
        addColumn("Types", 160, node -> node instanceof FieldNode
                ? ((FieldNode) node).getChildren().stream().map(InstanceNode::getTypeName).collect(Collectors.joining(", ")) : "");
        // A field row shows its share of the parent, and an instance row its fraction of the
        // field's occurrences. Any element that is not a FieldNode is cast to InstanceNode.
        addColumn("Share", 80, node -> NumberFormats.formatProbability(node instanceof FieldNode
                ? ((FieldNode) node).getParentShare() : ((InstanceNode) node).getFraction()));
        addColumn("Of documents", 100, node -> NumberFormats.formatProbability(node.getGlobalShare()));
        new Label(left, SWT.NONE).setText("Comment (on the selected node, or on the analysis when none is selected):");
        comment = new Text(left, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        comment.setLayoutData(GridDataBuilder.create().grab(true, false).hint(SWT.DEFAULT, FutureUtils.scale(50)).build());
        // Modify also fires when show or showSelection calls setText. That writes the node's own
        // description back into it, which changes nothing. Before the first result, selectedNode
        // is empty and nothing is written.
        comment.addListener(SWT.Modify, event -> selectedNode().ifPresent(node -> node.setDescription(comment.getText())));
        viewer.addSelectionChangedListener(event -> showSelection());
        charts = new EmbeddedComposite(sash, SWT.NONE);
        // The tree side takes 55 parts of the width and the charts 45.
        sash.setWeights(55, 45);
    }

    /**
     * Opens the analysis of a collection in a tab of the main window and starts it.
     */
    public static SchemaAnalysisPanel open(ConnectionEnvironment connection, String database, String collection) {
        // The main window's tab folder is the parent, so openTab can place the panel as a tab.
        final SchemaAnalysisPanel panel = new SchemaAnalysisPanel(GuiController.getInstance().getTabFolder(), connection, database, collection);
        GuiController.getInstance().openTab(panel, collection + " schema");
        // Runs immediately with the initial scan mode (random sampling) and count (1000).
        panel.analyze();
        return panel;
    }

    public SchemaAnalysis getAnalysis() {
        return analysis;
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    public EmbeddedComposite getCharts() {
        return charts;
    }

    private ScanMode getScanMode() {
        return ScanMode.values()[scanMode.getSelectionIndex()];
    }

    /**
     * Reads the documents in the background and shows the result once done.
     */
    public void analyze() {
        // Both values are read here on the UI thread, before the worker starts, because SWT
        // widgets may only be used from the display thread.
        final ScanMode mode = getScanMode();
        final int count = limit.getSelection();
        // Disabled so a second run cannot start during this one. show re-enables it, and so does
        // the error path.
        analyzeButton.setEnabled(false);
        status.setText("Analysing " + database + "." + collection + "...");
        new NamedThread(() -> {
            try {
                final SchemaAnalysis result = SchemaAnalyzer.analyze(connection, database, collection, mode, count);
                // show touches widgets, so it goes through runAsyncIfNotDisposed with this panel
                // instead of being called on the worker thread.
                FutureUtils.runAsyncIfNotDisposed(this, () -> show(result));
            } catch (RuntimeException e) {
                // Only RuntimeException is caught here. The error is logged, and the button and
                // status label are then updated the same way as for a result.
                Logger.error(e, "Could not analyse {}.{}", database, collection);
                FutureUtils.runAsyncIfNotDisposed(this, () -> {
                    analyzeButton.setEnabled(true);
                    status.setText("Could not analyse the collection: " + e.getMessage());
                });
            }
        }, "Schema analysis " + database + "." + collection).start();
    }

    private void show(SchemaAnalysis result) {
        analysis = result;
        // The root node is the input. getElements lists the fields nested in the root's instances,
        // so the root itself has no row.
        viewer.setInput(result.rootNode);
        comment.setText(result.rootNode.getDescription());
        analyzeButton.setEnabled(true);
        reportButton.setEnabled(true);
        // For example "500 documents analysed, 12 fields". The field count comes from getFields,
        // which leaves out array element positions.
        status.setText(result.getAnalyzedDocuments() + " documents analysed, " + result.getFields().size() + " fields");
        // The new input has no selection yet, so this draws the charts and comment of the root
        // node.
        showSelection();
        // Lays out all descendants again so the new status text and charts get their size.
        layout(true, true);
    }

    private Optional<DocumentNode> selectedNode() {
        if (analysis == null) {
            return Optional.empty();
        }
        final Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        // An empty selection stands for the root, so comments and charts then apply to the whole
        // analysis.
        return Optional.of(selected == null ? analysis.rootNode : (DocumentNode) selected);
    }

    /**
     * The type chart of the selected node, and for an instance the charts of its values.
     */
    private void showSelection() {
        final Optional<DocumentNode> node = selectedNode();
        if (node.isEmpty()) {
            return;
        }
        comment.setText(node.get().getDescription());
        final StackedRegion stack = new StackedRegion();
        // The type chart is optional. When createTypeChart gives none, only value charts, if any,
        // fill the stack.
        chartSource.createTypeChart(node.get()).ifPresent(stack::addRegion);
        // addListener hands every figure over at once, so all value charts are in the stack before
        // it becomes the chart content.
        if (node.get() instanceof InstanceNode) {
            ((InstanceNode) node.get()).addListener(figures -> valueChart(figures).ifPresent(stack::addRegion));
        }
        // Replaces the charts of the previous selection.
        charts.setContent(stack.getComponent());
    }

    /**
     * Chooses a chart by the class of the figures: ArrayField yields FieldKind for array lengths
     * and ByteHistogram for element types, numeric instances yield ValueStats, and string or
     * boolean instances yield counts. Any other object gets no chart.
     */
    private Optional<Region> valueChart(Object figures) {
        if (figures instanceof StringCounts) {
            return chartSource.createStringChart((StringCounts) figures);
        } else if (figures instanceof ValueStats) {
            return chartSource.createRangeChart((ValueStats) figures);
        } else if (figures instanceof BooleanCounts) {
            return chartSource.createBooleanChart((BooleanCounts) figures);
        } else if (figures instanceof ByteHistogram) {
            return chartSource.createByteChart((ByteHistogram) figures);
        } else if (figures instanceof FieldKind) {
            return chartSource.createFieldChart((FieldKind) figures);
        }
        return Optional.empty();
    }

    private void chooseReportFile() {
        // The save dialog proposes "<collection>-schema.html" and, because overwrite is on, asks
        // before replacing an existing file.
        final FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { "*.html" });
        dialog.setFileName(collection + "-schema.html");
        dialog.setOverwrite(true);
        final String path = dialog.open();
        // open returns null when the user cancels, and then no report is written.
        if (path != null) {
            writeReport(new File(path));
        }
    }

    /**
     * Writes the analysis as an HTML page with its charts as PNG images beside it, and tells the
     * user when done.
     */
    public CompletableFuture<File> writeReport(File destination) {
        // Re-enabled only when the future completes, whether it succeeds or fails.
        reportButton.setEnabled(false);
        final CompletableFuture<File> written = new DocumentWriter(new ReportWriterBase(analysis, false))
                .generate(this, new HtmlDocumentOutput(), destination, text -> {
                    // The writer may report progress after the panel is closed, so the label is
                    // checked first.
                    if (!status.isDisposed()) {
                        status.setText(text);
                    }
                });
        // whenComplete runs on whichever thread completes the future, so the widget updates go
        // through runAsyncIfNotDisposed. A failure is shown both in the status label and in an
        // error dialog.
        written.whenComplete((file, error) -> FutureUtils.runAsyncIfNotDisposed(this, () -> {
            reportButton.setEnabled(true);
            if (error != null) {
                status.setText("Could not write the report: " + error.getMessage());
                MessageDialogs.showError(getShell(), "Schema Report", "Could not write the report: " + error.getMessage());
            } else {
                status.setText("Report written to " + file);
            }
        }));
        // Returned so callers can wait on the written file or chain further work.
        return written;
    }

    private void addColumn(String title, int width, Function<DocumentNode, String> text) {
        final TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        // Column widths are passed through FutureUtils.scale; the comment box height goes through
        // the same call.
        column.getColumn().setWidth(FutureUtils.scale(width));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((DocumentNode) element);
            }
        });
    }

    /**
     * The fields of the analysed documents; below a field its type instances, below an object or
     * array instance its nested fields.
     */
    private static class NodeContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // The top-level rows are the nested fields of every instance of the root, for example
            // the fields of its object instance.
            return ((FieldNode) input).getChildren().stream().flatMap(documents -> documents.getNestedFields().stream()).toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            return element instanceof FieldNode ? ((FieldNode) element).getChildren().toArray()
                    : ((InstanceNode) element).getNestedFields().toArray();
        }

        @Override
        public Object getParent(Object element) {
            // A field's parent is its document parent; an instance's parent is the field it
            // belongs to.
            return element instanceof FieldNode ? ((FieldNode) element).getDocumentParent() : ((InstanceNode) element).getNode();
        }

        @Override
        public boolean hasChildren(Object element) {
            // A field gets an expander when its count is above 0, an instance only when it has
            // nested fields.
            return element instanceof FieldNode ? ((FieldNode) element).hasData() : ((InstanceNode) element).hasNestedFields();
        }
    }
}
