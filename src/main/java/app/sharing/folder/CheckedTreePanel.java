/*
 * Builds a checkbox tree panel in a fixed order in its constructor: the area, its column layout,
 * the tree, the viewer with the model as content provider, the name and mapping columns, the
 * filter and the check helper. The input comes only after all of these, so rows are first made
 * with columns and filter in place. Subclasses change parts by overriding the create methods,
 * which run inside this constructor before the subclass's own field initializers. The mapping
 * column reads and writes operations, which holds only rows whose operation was edited.
 */
package app.sharing.folder;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

import t3.library.tree.nodes.QueryTreeItem;
import t3.resources.TreeItem;
import t3.utils.widgets.BaseCompositeEditor;
import t3.utils.widgets.CheckHelper;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.TreeFilter;
import t3.utils.widgets.WidgetFactory;

/**
 * A checkbox tree of resources of one kind, with a name column and, where the subclass makes one,
 * a column of what goes into the shared folder for each resource. The parts are made by the
 * overridable create methods, in the constructor.
 */
public abstract class CheckedTreePanel extends Composite {
    /**
     * The chosen operation of each resource whose operation was changed.
     */
    protected final Map operations = new HashMap<QueryTreeItem, CopyOperation>();
    /**
     * The resource kind the panel was made for.
     */
    protected final TreeItem kind;
    protected final SelectionContentProvider model;
    protected Tree tree;
    protected TreeViewer viewer;

    protected CheckedTreePanel(Composite parent, TreeItem kind, SelectionContentProvider model) {
        super(parent, SWT.NONE);
        this.kind = kind;
        this.model = model;
        setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        Composite area = createToolBarArea();
        TreeColumnLayout layout = createColumnLayout();
        area.setLayout(layout);
        tree = createTree(area);
        tree.setHeaderVisible(true);
        viewer = createViewer(tree);
        // The model serves as both content provider and input, so getElements receives the model
        // itself.
        viewer.setContentProvider(model);
        createNameColumn(viewer, layout);
        createMappingColumn(viewer, layout);
        viewer.addFilter(createFilter());
        createCheckHelper(viewer);
        viewer.setInput(model);
    }

    protected abstract TreeFilter createFilter();

    protected abstract CheckHelper createCheckHelper(TreeViewer viewer);

    protected TreeColumnLayout createColumnLayout() {
        return new TreeColumnLayout();
    }

    protected TreeViewer createViewer(Tree tree) {
        return new CheckboxTreeViewer(tree);
    }

    protected Tree createTree(Composite parent) {
        return (Tree) WidgetFactory.checkTreeFactory.createWidget(parent);
    }

    /**
     * The composite that the tree goes in.
     */
    protected Composite createToolBarArea() {
        Composite area = new Composite(this, SWT.NONE);
        area.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        return area;
    }

    /**
     * isChecked and selectItem cast the viewer, so an override of createViewer must return a
     * CheckboxTreeViewer.
     */
    protected boolean isChecked(Object item) {
        return ((CheckboxTreeViewer) viewer).getChecked(item);
    }

    /**
     * Checks the item and every row below it.
     */
    protected void selectItem(QueryTreeItem item) {
        ((CheckboxTreeViewer) viewer).setSubtreeChecked(item, true);
    }

    protected TreeViewerColumn createNameColumn(TreeViewer viewer, TreeColumnLayout layout) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((QueryTreeItem) element).getName();
            }
        });
        // Weights of 3 to 2 split the width, so in 500 pixels the name gets about 300 and the
        // mapping about 200.
        layout.setColumnData(column.getColumn(), new ColumnWeightData(3));
        return column;
    }

    /**
     * A column of what goes into the folder for each resource, chosen from a drop-down.
     */
    protected TreeViewerColumn createMappingColumn(TreeViewer viewer, TreeColumnLayout layout) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // A row absent from operations shows as DO_NOT_COPY, so the default needs no
                // entry.
                return String.valueOf(operations.getOrDefault(element, CopyOperation.DO_NOT_COPY));
            }
        });
        column.setEditingSupport(new BaseCompositeEditor(viewer) {
            @Override
            protected Object[] getOptionsFor(Object element) {
                return CopyOperation.values();
            }

            @Override
            protected void applyValue(Object element, Object value) {
                // A null value leaves the current operation in place.
                if (value != null) {
                    operations.put(element, value);
                }
            }

            @Override
            protected Object getCurrentValue(Object element) {
                return operations.getOrDefault(element, CopyOperation.DO_NOT_COPY);
            }

            @Override
            protected String getOptionText(Object option) {
                return option.toString();
            }
        });
        layout.setColumnData(column.getColumn(), new ColumnWeightData(2));
        return column;
    }
}
