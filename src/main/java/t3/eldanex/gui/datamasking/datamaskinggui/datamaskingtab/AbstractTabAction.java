package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Collections;
import java.util.List;

/**
 * Base of the tab's actions: moves a masking item one place within the session's order.
 */
public abstract class AbstractTabAction {

    /**
     * @return false when the item is already first or not in the session
     */
    protected boolean moveItemUp(MaskingItem item, MaskingSession session) {
        return move(item, session, -1);
    }

    /**
     * @return false when the item is already last or not in the session
     */
    protected boolean moveItemDown(MaskingItem item, MaskingSession session) {
        return move(item, session, 1);
    }

    private static boolean move(MaskingItem item, MaskingSession session, int step) {
        List<MaskingItem> items = session.getItems();
        int index = items.indexOf(item);
        // A missing item gives index -1 and is refused, as is a step past either end, e.g. index 0
        // with step -1.
        if (index < 0 || index + step < 0 || index + step >= items.size()) {
            return false;
        }
        // Reorders the session's live list in place, so the list rows must be rebuilt afterwards.
        Collections.swap(items, index, index + step);
        return true;
    }
}
