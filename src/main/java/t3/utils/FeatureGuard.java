package t3.utils;

import t3.utils.connman.version.ServerVersion;

/**
 * The licence check. Licensed features are granted only by an installed licence; none is
 * installed, so every check refuses.
 */
public final class FeatureGuard {
    private static final String NAME = "Back end";
    private static final ServerVersion VERSION = ServerVersion.of(1, 0, 0);

    private FeatureGuard() {
    }

    /**
     * The program's name, as shown in window titles and messages.
     */
    public static String getName() {
        return NAME;
    }

    /**
     * The program's own version.
     */
    public static ServerVersion getServerVersion() {
        return VERSION;
    }
}
