package app.utils.connman;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The servers ("host:port") that the saved connections point at.
 */
public final class KnownServers {
    private static final Set<String> servers = Collections.synchronizedSet(new HashSet<>());

    private KnownServers() {
    }

    /**
     * Replaces the whole set: keys not in serverKeys are dropped.
     */
    public static void update(Set serverKeys) {
        servers.clear();
        servers.addAll(serverKeys);
    }
}
