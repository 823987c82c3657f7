/*
 * Answers Environment queries from the Commons Lang SystemUtils constants. Those constants are
 * read from system properties when SystemUtils loads, so the results do not change while the
 * program runs.
 */
package app.platform;

import java.io.File;
import java.time.Instant;
import java.util.Date;

import org.apache.commons.lang3.SystemUtils;

public class DefaultEnvironment
        implements Environment {
    @Override
    public String getUserName() {
        return SystemUtils.USER_NAME;
    }

    @Override
    public File getTempDir() {
        // Made absolute so that a relative property value resolves against the working directory.
        return new File(SystemUtils.JAVA_IO_TMPDIR).getAbsoluteFile();
    }

    @Override
    public File getUserHome() {
        return new File(SystemUtils.USER_HOME).getAbsoluteFile();
    }

    @Override
    public boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    @Override
    public boolean isMac() {
        return SystemUtils.IS_OS_MAC_OSX;
    }

    @Override
    public boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    @Override
    public OsType getOsType() {
        // Mac is checked first, and an OS matching none of the three checks yields Unknown.
        if (this.isMac()) {
            return OsType.Mac;
        }
        if (this.isWindows()) {
            return OsType.Windows;
        }
        if (this.isLinux()) {
            return OsType.Linux;
        }
        return OsType.Unknown;
    }

    @Override
    public Date currentTime() {
        return Date.from(Instant.now());
    }
}
