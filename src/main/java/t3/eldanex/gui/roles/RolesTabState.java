package t3.eldanex.gui.roles;

import t3.eldanex.gui.DataPanel;
import t3.utils.registry.StateMap;

/**
 * Saved state of a RolesTab: its database, connection and control values.
 */
public class RolesTabState extends StateMap {

    /**
     * Keeps the height the panel had, so the restored tab gives it the same room.
     */
    public void writePanel(DataPanel panel) {
        // Stored as text in pixels, e.g. a height of 240 is kept as "240".
        setValue("panelHeight", String.valueOf(panel.getSize().y));
    }
}
