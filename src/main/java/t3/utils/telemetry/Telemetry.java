package t3.utils.telemetry;

import t3.utils.settings.Settings;

/**
 * Whether the user agreed to usage statistics; off unless the settings say so.
 */
public final class Telemetry {
    private static final String KEY = "telemetry.enabled";

    private Telemetry() {
    }

    public static boolean isEnabled() {
        // A missing key gives null, which parses as false; only "true", in any letter case,
        // enables.
        return Boolean.parseBoolean((String) Settings.getInstance().toMap().get(KEY));
    }
}
