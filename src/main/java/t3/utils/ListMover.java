package t3.utils;

import java.util.List;

/**
 * Moves elements of a list next to another element, keeping their order.
 */
public final class ListMover {
    private ListMover() {
    }

    public static <T> void moveBefore(List<T> list, List<T> moved, T target) {
        move(list, moved, target, 0);
    }

    public static <T> void moveAfter(List<T> list, List<T> moved, T target) {
        move(list, moved, target, 1);
    }

    /**
     * Moving elements next to one of themselves leaves the list as it is.
     */
    private static <T> void move(List<T> list, List<T> moved, T target, int offset) {
        // Nothing changes when the target is among the moved elements or not in the list.
        if (moved.contains(target) || !list.contains(target)) {
            return;
        }
        // Every occurrence of a moved element is removed before the target's index is taken, e.g.
        // moving [d] before b in [a, b, c, d] gives index 1 and [a, d, b, c].
        list.removeAll(moved);
        // Moved elements that were not in the list are inserted as well.
        list.addAll(list.indexOf(target) + offset, moved);
    }
}
