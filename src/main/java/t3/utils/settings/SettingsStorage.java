package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file format for a {@link SettingsMap}.
 */
public abstract class SettingsStorage {
    /**
     * Writes every key and value of the settings to the stream in this format.
     */
    public abstract void writeTo(SettingsMap settings, OutputStream out) throws IOException;

    /**
     * Replaces the content of the settings with what the stream holds.
     */
    public abstract void readFrom(SettingsMap settings, InputStream in) throws IOException;
}
