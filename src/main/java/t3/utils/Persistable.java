package t3.utils;

import t3.utils.registry.StateMap;

/**
 * A component whose state is saved, so that it can be rebuilt at the next start.
 */
public interface Persistable {

    StateMap getState();
}
