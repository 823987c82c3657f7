package t3.utils.widgets;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Position tests on tree items.
 */
final class TreeItemUtil {
    private TreeItemUtil() {
    }

    /**
     * @return whether the item is the bottom row of its tree: the last of its siblings, with no
     *         shown children, under parents that are last too
     */
    static boolean isLastItem(TreeItem item) {
        // An expanded item with children has rows shown below it, so it can never be the bottom
        // row.
        return !(item.getExpanded() && item.getItemCount() > 0) && isLastSibling(item);
    }

    private static boolean isLastSibling(TreeItem item) {
        TreeItem parent = item.getParentItem();
        TreeItem[] siblings = parent == null ? item.getParent().getItems() : parent.getItems();
        // Climbs parent by parent; a top-level item is compared with the tree's own items. The
        // list always holds the item itself, so it is never empty.
        return siblings[siblings.length - 1] == item && (parent == null || isLastSibling(parent));
    }
}
