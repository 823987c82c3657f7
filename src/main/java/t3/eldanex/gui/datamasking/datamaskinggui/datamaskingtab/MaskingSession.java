package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;

/**
 * The masking items of one collection in their order, and the one selected.
 */
public class MaskingSession {
    private final String namespace;
    /**
     * The order of this list is the masking order and the order of the list rows.
     */
    private final List<MaskingItem> items = new ArrayList<>();
    /**
     * Null when nothing is selected, including after the list selection is cleared.
     */
    private MaskingItem selectedItem;

    public MaskingSession(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The live list; the actions reorder it in place.
     */
    public List<MaskingItem> getItems() {
        return items;
    }

    /**
     * @return the selected item, or null when none is selected
     */
    public MaskingItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(MaskingItem selectedItem) {
        this.selectedItem = selectedItem;
    }
}
