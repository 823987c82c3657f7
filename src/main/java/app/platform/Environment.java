/*
 * Abstracts user, directory, operating system and clock queries so callers can swap in another
 * implementation through ServiceLocator.
 */
package app.platform;

import java.io.File;
import java.util.Date;

public interface Environment {
    public String getUserName();

    public File getTempDir();

    public File getUserHome();

    public boolean isWindows();

    public boolean isMac();

    public boolean isLinux();

    public OsType getOsType();

    public Date currentTime();
}
