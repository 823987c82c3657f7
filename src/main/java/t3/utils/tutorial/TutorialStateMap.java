package t3.utils.tutorial;

import t3.utils.registry.StateMap;

/**
 * State of a tutorial page; the page is rebuilt from its builder, so it holds nothing more.
 */
public class TutorialStateMap extends StateMap {
}
