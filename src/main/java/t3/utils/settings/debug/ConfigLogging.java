package t3.utils.settings.debug;

/**
 * Whether settings access is traced in the log: on when the system property t3.config.debug is
 * true.
 */
public final class ConfigLogging {
    /**
     * Created once, when the class loads.
     */
    private static final ConfigLogging INSTANCE = new ConfigLogging();

    private ConfigLogging() {
    }

    public static ConfigLogging getInstance() {
        return INSTANCE;
    }

    public boolean isDebugEnabled() {
        // The property is read on every call, so setting it while running takes effect at once.
        // Only "true", in any case, enables it.
        return Boolean.getBoolean("t3.config.debug");
    }
}
