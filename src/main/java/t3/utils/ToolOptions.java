package t3.utils;

import java.nio.file.Path;
import java.util.Set;

/**
 * An external executable with the command-line options it supports and data that callers attach
 * to it.
 */
public interface ToolOptions {
    boolean supportsOption(String option);

    Set<String> getSupportedOptions();

    Path getExecutablePath();

    Object getUserData(String key);

    Object setUserData(String key, Object data);

    Set getUserDataKeys();
}
