package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions;

/**
 * An undoable action of the data masking tab.
 */
public interface ActionHandler {
    /**
     * @return whether the selected item was moved
     */
    boolean moveUp();

    /**
     * Called from the tab's Undo button; the tab rebuilds its rows afterwards.
     */
    void undo();

    void redo();
}
