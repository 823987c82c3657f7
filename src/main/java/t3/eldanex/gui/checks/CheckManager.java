package t3.eldanex.gui.checks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.viewers.CheckboxTreeViewer;

import t3.library.tree.nodes.QueryTreeItem;

/**
 * The check state of every item of a checkbox tree, also of the items the tree has not shown
 * yet; items are registered from any thread.
 */
public class CheckManager {
    private final CheckboxTreeViewer viewer;
    /**
     * Concurrent map because register is called from any thread while the UI thread reads and
     * marks.
     */
    private final Map<QueryTreeItem, Boolean> states = new ConcurrentHashMap<>();

    public CheckManager(CheckboxTreeViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Records the item's state unless it has one already.
     */
    public void register(QueryTreeItem item, boolean checked) {
        // putIfAbsent keeps a state already set by setChecked, so a later register cannot undo the
        // user's choice.
        states.putIfAbsent(item, checked);
    }

    /**
     * Checks or unchecks the item and everything under it, in the tree too. Runs on the UI thread.
     */
    public void setChecked(QueryTreeItem item, boolean checked) {
        mark(item, checked);
        viewer.setSubtreeChecked(item, checked);
    }

    /**
     * Marks the whole model subtree, including items that have no rows yet, so restore can show
     * their state later.
     */
    private void mark(QueryTreeItem item, boolean checked) {
        states.put(item, checked);
        item.getChildren().forEach(child -> mark(child, checked));
    }

    public boolean isChecked(QueryTreeItem item) {
        // Items never registered count as unchecked.
        return states.getOrDefault(item, false);
    }

    /**
     * Shows the recorded states on the children of the item, once the tree has made their rows.
     */
    public void restore(QueryTreeItem parent) {
        parent.getChildren().forEach(child -> viewer.setChecked(child, isChecked(child)));
    }
}
