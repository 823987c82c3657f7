package t3.utils.gui;

import t3.utils.registry.StateMap;

/**
 * A page of a guided sequence, such as a tutorial.
 */
public interface Page {
    /**
     * Ends the page; with next, the user asked to go on.
     *
     * @return whether the page could finish
     */
    boolean finish(boolean next);

    /**
     * Whether the sequence goes on after this page.
     */
    boolean hasNextPage();

    /**
     * The page's state, from which it can be shown again.
     */
    StateMap getPageState();
}
