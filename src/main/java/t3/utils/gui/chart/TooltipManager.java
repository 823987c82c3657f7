package t3.utils.gui.chart;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;

/**
 * The one tooltip of the chart panels, shown beside the item under the mouse until it leaves.
 */
final class TooltipManager {
    private static final TooltipManager INSTANCE = new TooltipManager();

    /**
     * All panels share this one tooltip, so showing it for one node moves it away from the last.
     */
    private final Tooltip tooltip = new Tooltip();

    private TooltipManager() {
    }

    static TooltipManager getInstance() {
        return INSTANCE;
    }

    void show(Node node, String text, double screenX, double screenY) {
        tooltip.setText(text);
        tooltip.show(node, screenX, screenY);
        // This replaces any mouse-exit handler the node had before.
        node.setOnMouseExited(e -> tooltip.hide());
    }
}
