/*
 * Supplies Tool objects by key, such as the dump executable that ShellToolExecutor.forContext
 * looks up.
 */
package app.cyretor;

import t3.utils.executable.Tool;

public interface DriverSettingsProvider {
    Tool getTool(String key);
}
