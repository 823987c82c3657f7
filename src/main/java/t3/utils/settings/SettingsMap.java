package t3.utils.settings;

import java.util.Map;

import t3.utils.ThrowingSupplier;

/**
 * Settings as text keys and text values; a missing key reads as the empty string.
 */
public abstract class SettingsMap {
    public abstract void put(String key, String value);

    /**
     * Never null: a missing key returns the empty string, which Settings.getKeyStore relies on.
     */
    public abstract String get(String key);

    public abstract void remove(String key);

    /**
     * Package-private, so only code in this package can empty the settings.
     */
    abstract void clear();

    /**
     * @return a copy of the settings
     */
    public abstract Map toMap();

    /**
     * Runs the action while no other thread reads or changes the settings.
     */
    public abstract Object runSynchronized(ThrowingSupplier action) throws Throwable;
}
