/*
 * Builds a flat table shown as a JFace tree: rows come from an Object[] input, never have children
 * and are named by a first column that subclasses can add columns beside. The tree sits in an
 * inner composite, inset by the protected margins and indent through a custom layout that reads
 * those fields on each pass.
 */
package t3.utils;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * A panel holding a tree of rows in weighted columns, the first one naming each row. The input is
 * an array of rows; the margins and indent set by a subclass apply at the next layout.
 */
public class TreeViewPanel extends Composite {
    protected int marginTop;
    protected int marginBottom;
    protected int indent;
    /**
     * TreeColumnLayout must be the layout of the tree's own parent, which is why the tree lives in
     * treeArea rather than in this panel.
     */
    protected final TreeColumnLayout columnLayout = new TreeColumnLayout();
    protected final TreeViewer viewer;
    protected final TreeViewerColumn nameColumn;
    private final Composite treeArea;

    public TreeViewPanel(Composite parent) {
        super(parent, SWT.NONE);
        treeArea = new Composite(this, SWT.NONE);
        treeArea.setLayout(columnLayout);
        // The panel lays out only treeArea, shifted right by indent and down by marginTop, with
        // marginBottom left free below.
        setLayout(new Layout() {
            @Override
            protected Point computeSize(Composite composite, int widthHint, int heightHint, boolean flushCache) {
                // Hints are reduced by the insets, not below zero, and the insets are added back:
                // with widthHint 300 and indent 20 the tree is asked for 280 and the panel reports
                // 300.
                Point size = treeArea.computeSize(widthHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, widthHint - indent),
                        heightHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, heightHint - marginTop - marginBottom), flushCache);
                return new Point(size.x + indent, size.y + marginTop + marginBottom);
            }

            @Override
            protected void layout(Composite composite, boolean flushCache) {
                Rectangle area = composite.getClientArea();
                treeArea.setBounds(area.x + indent, area.y + marginTop, Math.max(0, area.width - indent),
                        Math.max(0, area.height - marginTop - marginBottom));
            }
        });
        viewer = new TreeViewer(treeArea, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTree().setHeaderVisible(true);
        // The input must be an Object[], as getElements casts it; every row is a leaf, so the tree
        // shows a flat list.
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return (Object[]) input;
            }

            @Override
            public Object[] getChildren(Object element) {
                return new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
        });
        nameColumn = new TreeViewerColumn(viewer, SWT.NONE);
        nameColumn.getColumn().setText("Name");
        nameColumn.setLabelProvider(new ColumnLabelProvider());
        // A weight of 1 shares the width with any columns a subclass adds in proportion to their
        // own weights.
        columnLayout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(1));
    }

    public TreeViewer getViewer() {
        return viewer;
    }
}
