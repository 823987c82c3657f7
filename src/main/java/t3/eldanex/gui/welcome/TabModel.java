package t3.eldanex.gui.welcome;

import t3.utils.registry.StateMap;

/**
 * Saved state of a tab that needs nothing but its id to be rebuilt.
 */
public class TabModel extends StateMap {
}
