package t3.utils;

/**
 * Switches for optional behaviour, off unless the system property {@code t3.feature.<name>} is
 * true. They are not licensed features; see {@link Feature} for those.
 */
public enum Features {
    AUTOMATION_ACCESSIBILITY;

    public boolean isEnabled() {
        // Only the text "true", in any case, turns a switch on; e.g. AUTOMATION_ACCESSIBILITY
        // reads t3.feature.automation_accessibility.
        return Boolean.getBoolean("t3.feature." + name().toLowerCase());
    }
}
