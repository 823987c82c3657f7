/*
 * Shows a checkbox tree of resources of one kind, with Select all and Deselect all buttons and an
 * optional mapping column, and reports which resources are checked along with their copy
 * operations. Check clicks go to a CheckManager, which a background thread fills with every model
 * item before the layout deferral is lifted. getCheckedCopyOperations walks the SWT tree items and
 * records each checked resource that is not a folder, together with its chosen operation.
 */
package app.sharing.folder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.checks.CheckManager;
import t3.library.tree.nodes.QueryTreeItem;
import t3.utils.NamedThread;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;
import t3.utils.widgets.CheckHelper;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.TreeFilter;
import t3.utils.widgets.WidgetFactory;
import t3.utils.widgets.FutureUtils;

public class ResourceSelectionTree extends CheckedTreePanel {

    final CheckManager checkManager;
    protected ToolItem selectAllItem;
    protected ToolItem deselectAllItem;
    /**
     * createViewer sets this during the super constructor, since the constructor reads it right
     * after super returns. It has no initializer because field initializers run after the super
     * constructor and would clear it.
     */
    private CheckboxTreeViewer checkboxViewer;
    /**
     * Checked items and their copy operations, filled by getCheckedCopyOperations
     */
    public Map<QueryTreeItem, CopyOperation> copyOperations = new HashMap<>();

    public ResourceSelectionTree(Composite parent, t3.resources.TreeItem kind) {
        super(parent, kind, new SelectionContentProvider(kind));
        checkManager = new CheckManager(checkboxViewer);
        checkboxViewer.addTreeListener(new ExpansionListener(this));
        // Passes each check change made in the viewer on to the check manager.
        checkboxViewer.addCheckStateListener((CheckStateChangedEvent event) -> {
            checkManager.setChecked((QueryTreeItem) event.getElement(), event.getChecked());
        });
        // Register every item of the model with the check manager in the background
        new NamedThread(() -> {
            // pop takes from the head of the deque while addAll appends at its tail, so items are
            // visited breadth-first. With roots A and B, where A holds a1, they register in the
            // order A, B, a1.
            final var stack = new ArrayDeque<QueryTreeItem>(model.getRootItems());
            while (!stack.isEmpty()) {
                final QueryTreeItem item = stack.pop();
                final List<QueryTreeItem> children = item.getChildren();
                if (!children.isEmpty()) {
                    stack.addAll(children);
                }
                // Every item, folder or not, is registered as unchecked.
                checkManager.register(item, false);
            }
            // Ends the layout deferral set by the constructor, but only after every item is
            // registered.
            FutureUtils.runAsyncIfNotDisposed(this, () -> setLayoutDeferred(false));
        }, "Rtree")
                .start();
        // Defers layout while the tree is still being filled; the thread above ends the deferral.
        setLayoutDeferred(true);
    }

    @Override
    protected TreeColumnLayout createColumnLayout() {
        return new ResourceColumnLayout();
    }

    @Override
    protected TreeViewer createViewer(Tree tree) {
        // The checkbox viewer is also the TreeViewer returned to the base class, so both refer to
        // the one tree.
        checkboxViewer = new CheckboxTreeViewer(tree);
        return checkboxViewer;
    }

    @Override
    protected boolean isChecked(Object item) {
        return checkboxViewer.getChecked(item);
    }

    @Override
    protected void selectItem(QueryTreeItem item) {
        // Selecting an item from code checks it through the check manager rather than directly on
        // the viewer.
        checkManager.setChecked(item, true);
    }

    @Override
    protected Composite createToolBarArea() {
        createToolBar(this);
        return super.createToolBarArea();
    }

    @Override
    protected Tree createTree(Composite parent) {
        Tree tree = (Tree) WidgetFactory.checkTreeFactory.createWidget(parent);
        tree.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        return tree;
    }

    @Override
    protected TreeFilter createFilter() {
        // Unlike ConnectionResourceTree, the filter here is also given the tree kind.
        return new ResourceFilter(this, kind);
    }

    @Override
    protected CheckHelper createCheckHelper(TreeViewer viewer) {
        return new TreeCheckHelper(this, viewer);
    }

    private void createToolBar(Composite parent) {
        ToolBar toolbar = (ToolBar) WidgetFactory.toolBarFactory.createWidget(parent);
        toolbar.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        toolbar.setLayout(LayoutBuilder.create().build());
        // Both buttons are push items whose listeners receive this panel, so they act on its
        // items.
        selectAllItem = new ToolItem(toolbar, SWT.PUSH);
        selectAllItem.setText("Select all");
        selectAllItem.setImage(IconRegistry.getImage(IconType.SelectAll));
        selectAllItem.addSelectionListener(new SelectAllListener(this));

        deselectAllItem = new ToolItem(toolbar, SWT.PUSH);
        deselectAllItem.setText("Deselect all");
        deselectAllItem.setImage(IconRegistry.getImage(IconType.DeselectAll));
        deselectAllItem.addSelectionListener(new DeselectAllListener(this));
    }

    @Override
    protected TreeViewerColumn createNameColumn(TreeViewer viewer, TreeColumnLayout layout) {
        TreeViewerColumn column = super.createNameColumn(viewer, layout);
        column.getColumn().setText("Name");
        return column;
    }

    @Override
    protected TreeViewerColumn createMappingColumn(TreeViewer viewer, TreeColumnLayout layout) {
        // Connections get a copy operation column, tasks a connection mapping column,
        // other kinds none
        TreeViewerColumn column = null;
        // Only the connection and task kinds get a mapping column. Any other kind returns null, so
        // callers must handle a missing column.
        if (kind == t3.resources.TreeItem.MONGODB_CONNECTION || kind == t3.resources.TreeItem.SQL_CONNECTION) {
            column = super.createMappingColumn(viewer, layout);
            column.getColumn().setText("Copy Operation");
        } else if (kind == t3.resources.TreeItem.TASK) {
            column = super.createMappingColumn(viewer, layout);
            column.getColumn().setText("Connection mapping");
        }
        return column;
    }

    /**
     * Clears and refills the public copyOperations map and returns that same instance, so a caller
     * holding the result sees it emptied by the next call. The walk is handed to
     * FutureUtils.runAndWait, and a null tree yields an empty map.
     */
    public Map getCheckedCopyOperations() {
        copyOperations.clear();
        final var runnable = new Runnable() {
            @Override
            public void run() {
                if (tree == null) {
                    return;
                }
                TreeItem[] items = tree.getItems();
                for (TreeItem item : items) {
                    collectChecked(item);
                }
            }
        };
        FutureUtils.runAndWait(runnable);
        return copyOperations;
    }

    /**
     * Recurses through all children, even under unchecked parents, so checked descendants are
     * still found. Only resources are recorded, not folders; an unset operation defaults to
     * DO_NOT_COPY.
     */
    private void collectChecked(TreeItem item) {
        if (item.getChecked()) {
            Object o = item.getData();
            if (o instanceof QueryTreeItem) {
                QueryTreeItem queryItem = (QueryTreeItem) o;
                if (!queryItem.isFolder()) {
                    CopyOperation copyOperation = (CopyOperation) operations.getOrDefault(queryItem, CopyOperation.DO_NOT_COPY);
                    copyOperations.put(queryItem, copyOperation);
                }
            }
        }
        for (TreeItem child : item.getItems()) {
            collectChecked(child);
        }
    }

}
