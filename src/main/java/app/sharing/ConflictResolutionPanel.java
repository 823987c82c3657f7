/*
 * A two-column tree of conflicting resources, showing each name and the action chosen for it. The
 * choices are kept in resolutions, keyed by the uuid of the entry; ResolutionEditingSupport and
 * ResourceStyledLabelProvider are given this panel. getResolution returns KEEP_EXISTING for rows
 * never edited and for elements that are not a SharedEntry.
 */
package app.sharing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

import t3.library.tree.nodes.QueryTreeItem;
import t3.sharing.ui.tree.SharedEntry;
import t3.utils.widgets.GridDataBuilder;

/**
 * The list of conflicting resources, each with the action chosen for it in a drop-down; a row
 * never changed keeps the existing resource.
 */
public class ConflictResolutionPanel extends Composite {
    /**
     * The chosen action by the uuid of the existing resource.
     */
    final Map<String, ConflictAction> resolutions = new HashMap<>();
    final Tree tree;
    private final TreeViewer viewer;

    public ConflictResolutionPanel(Composite parent, List conflicts) {
        super(parent, SWT.NONE);
        // The panel fills its parent in both directions, with a height hint of 120.
        setLayoutData(GridDataBuilder.create().grab(true, true).hint(SWT.DEFAULT, 120).build());
        // TreeColumnLayout with a weight of 1 on each column splits the width evenly between the
        // two columns.
        TreeColumnLayout layout = new TreeColumnLayout();
        setLayout(layout);
        viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        tree = viewer.getTree();
        tree.setHeaderVisible(true);
        viewer.setContentProvider(new ResourceTreeContentProvider(conflicts));

        TreeViewerColumn name = new TreeViewerColumn(viewer, SWT.NONE);
        name.getColumn().setText("Resource");
        name.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Every element in the tree is cast to QueryTreeItem to show its name.
                return ((QueryTreeItem) element).getName();
            }
        });
        layout.setColumnData(name.getColumn(), new ColumnWeightData(1));

        TreeViewerColumn action = new TreeViewerColumn(viewer, SWT.NONE);
        action.getColumn().setText("Action");
        action.setLabelProvider(new ResourceStyledLabelProvider(this));
        action.setEditingSupport(new ResolutionEditingSupport(this, viewer));
        layout.setColumnData(action.getColumn(), new ColumnWeightData(1));

        // The same list given to the content provider is set as the input, after the columns
        // exist.
        viewer.setInput(conflicts);
    }

    /**
     * Enables or disables the choices; disabled rows show greyed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tree.setEnabled(enabled);
        // The refresh makes the label providers draw the rows again in the new enabled state.
        viewer.refresh();
    }

    public Map getResolutions() {
        return resolutions;
    }

    /**
     * @return the action chosen for the row; KEEP_EXISTING when none was
     */
    public ConflictAction getResolution(Object element) {
        // Elements that are not a SharedEntry, and entries with no recorded choice, both get
        // KEEP_EXISTING.
        return element instanceof SharedEntry entry ? resolutions.getOrDefault(entry.getUuid(), ConflictAction.KEEP_EXISTING)
                : ConflictAction.KEEP_EXISTING;
    }
}
