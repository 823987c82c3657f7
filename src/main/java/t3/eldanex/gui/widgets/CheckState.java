package t3.eldanex.gui.widgets;

/**
 * Whether an entry of a checkable tree is checked.
 */
public enum CheckState {
    /**
     * There are only two states and no partly-checked one.
     */
    CHECKED,
    UNCHECKED
}
