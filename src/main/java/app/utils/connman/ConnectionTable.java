/*
 * Shows saved connections in a two-column JFace table, each config wrapped in a ConnectionItem
 * that supplies the name and server texts. setConnections rebuilds the rows from a filter and then
 * restores the earlier selection through select, matching by config equality because each rebuild
 * makes new ConnectionItem wrappers.
 */
package app.utils.connman;

import java.util.List;
import java.util.Locale;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.tree.ConnectionTree;

/**
 * The list of saved connections: name and servers, those open in the main window in grey.
 */
class ConnectionTable extends Composite {
    final ConnectionTree tracker;
    final TableViewer viewer;

    ConnectionTable(Composite parent) {
        super(parent, SWT.NONE);
        // Null when no GuiController instance exists, so the table can be built without the main
        // window.
        tracker = GuiController.getInstance() == null ? null : GuiController.getInstance().getTree();
        final TableColumnLayout layout = new TableColumnLayout();
        setLayout(layout);
        viewer = new TableViewer(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());

        final TableViewerColumn name = new TableViewerColumn(viewer, SWT.NONE);
        name.getColumn().setText("Name");
        name.setLabelProvider(new ConnectionLabelProvider(this));
        // Both columns get weight 1 and a 150-pixel minimum, so they split the width equally.
        layout.setColumnData(name.getColumn(), new ColumnWeightData(1, 150));

        final TableViewerColumn servers = new TableViewerColumn(viewer, SWT.NONE);
        servers.getColumn().setText("Server");
        servers.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ConnectionItem) element).getServerLabel().getServers();
            }
        });
        layout.setColumnData(servers.getColumn(), new ColumnWeightData(1, 150));
    }

    /**
     * Lists the connections whose name or servers contain the filter, keeping the selection.
     */
    void setConnections(List<ConnectionConfig> configs, String filter) {
        // Read before setInput, because the new input holds new ConnectionItem objects and the old
        // selection would no longer match any row.
        final ConnectionConfig selected = getSelected();
        // The text is lower-cased but the filter is not, so callers must pass a lower-case filter:
        // for name "Prod" with servers "a:27017", "prod a" matches while "Prod" never does.
        viewer.setInput(configs.stream().map(ConnectionItem::new)
                .filter(item -> (item.getServerLabel().getDisplayName() + " " + item.getServerLabel().getServers())
                        .toLowerCase(Locale.ROOT).contains(filter))
                .toArray());
        select(selected);
    }

    ConnectionConfig getSelected() {
        final Object item = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        // Returns null when nothing is selected.
        return item == null ? null : ((ConnectionItem) item).getConfig();
    }

    void select(ConnectionConfig config) {
        // Expects setConnections to have set the input first; a null or unlisted config selects
        // nothing and leaves the selection unchanged.
        for (Object item : (Object[]) viewer.getInput()) {
            if (((ConnectionItem) item).getConfig().equals(config)) {
                // The true argument scrolls the row into view.
                viewer.setSelection(new StructuredSelection(item), true);
                return;
            }
        }
    }
}
