package t3.eldanex.gui.query;

/**
 * An editor tab that shows a query.
 */
public interface QueryHostBase {
    /**
     * Shows the tab's title and controls for its present state again.
     */
    void refreshComponents();
}
