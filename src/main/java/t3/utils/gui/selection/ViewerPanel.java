package t3.utils.gui.selection;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * A panel for one item of a viewer; the root panel holds the viewer and the item panels point
 * to it as their parent.
 */
class ViewerPanel {
    final ViewerPanel parent;
    final StructuredViewer viewer;
    final Object item;

    /**
     * The root panel holds the viewer and has neither a parent nor an item.
     */
    ViewerPanel(StructuredViewer viewer) {
        this.parent = null;
        this.viewer = viewer;
        this.item = null;
    }

    /**
     * An item panel reaches the viewer through its parent and holds none itself.
     */
    ViewerPanel(ViewerPanel parent, Object item) {
        this.parent = parent;
        this.viewer = null;
        this.item = item;
    }
}
