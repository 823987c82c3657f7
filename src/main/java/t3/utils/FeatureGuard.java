package t3.utils;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.connman.version.ServerVersion;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The licence check. Licensed features are granted only by an installed licence; none is
 * installed, so every check refuses.
 */
public final class FeatureGuard {
    private static final String NAME = "Back end";
    /**
     * This serves both as the program's version and, through toString, as its version folder's
     * name.
     */
    private static final ServerVersion VERSION = ServerVersion.of(1, 0, 0);
    private static final FeatureGuard INSTANCE = new FeatureGuard();

    private FeatureGuard() {
    }

    public static FeatureGuard getInstance() {
        return INSTANCE;
    }

    /**
     * The edition that the installed licence grants; with none installed, the free one.
     */
    public Edition getEdition() {
        // Returns FREE whatever is installed, in line with hasFeature.
        return Edition.FREE;
    }

    /**
     * The program's name, as shown in window titles and messages.
     */
    public static String getName() {
        return NAME;
    }

    /**
     * Whether the installed licence grants the feature. No licence is installed, so none is
     * granted.
     */
    public static boolean hasFeature(Feature feature) {
        // The feature is ignored: every licensed feature is refused, so callers always take their
        // unlicensed path.
        return false;
    }

    /**
     * Checks the licence for a feature the user asked for, and tells the user when it is refused.
     *
     * @return whether the feature may be used
     */
    public static boolean isFeatureAvailable(Shell shell, Feature feature) {
        // This is never true while hasFeature refuses everything, so the message below is always
        // shown.
        if (hasFeature(feature)) {
            return true;
        }
        Logger.info("Licence check refused {0}", feature);
        MessageDialogs.showInfo(shell, getName(), feature.getTitle() + " needs a licence, and no licence is installed.");
        return false;
    }

    /**
     * The folder named after the program's version, under which the unpacked third-party
     * programs of this version are kept.
     */
    public String getVersionDirectory() {
        // Changing VERSION moves this folder, so programs unpacked under an earlier version are
        // not found here.
        return VERSION.toString();
    }

    /**
     * The program's own version.
     */
    public static ServerVersion getServerVersion() {
        return VERSION;
    }

    /**
     * Runs the hook when the program ends.
     */
    public static void register(Runnable hook) {
        // Each call adds a new thread. Hooks run concurrently in no set order at JVM exit, and
        // none can be added once shutdown has begun.
        Runtime.getRuntime().addShutdownHook(new Thread(hook, "Shutdown hook"));
    }
}
