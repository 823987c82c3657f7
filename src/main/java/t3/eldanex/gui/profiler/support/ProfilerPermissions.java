package t3.eldanex.gui.profiler.support;

/**
 * What the user may do with the profiler of a database, as bits of a byte.
 */
public final class ProfilerPermissions {
    /**
     * NO_ACCESS sets neither of the other bits, so both checks fail for it. FULL_ACCESS is 2 | 4 =
     * 6.
     */
    public static final byte NO_ACCESS = 1;
    public static final byte CAN_READ_PROFILE = 2;
    public static final byte CAN_ENABLE_PROFILER = 4;
    public static final byte FULL_ACCESS = CAN_READ_PROFILE | CAN_ENABLE_PROFILER;

    private ProfilerPermissions() {
    }

    public static boolean canReadProfile(byte permissions) {
        return (permissions & CAN_READ_PROFILE) != 0;
    }

    public static boolean canEnableProfiler(byte permissions) {
        return (permissions & CAN_ENABLE_PROFILER) != 0;
    }
}
