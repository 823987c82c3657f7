/*
 * Answers host questions for the rest of the program. Operating-system checks go to the
 * environment from ServiceLocator, while the architecture checks read os.arch directly, so
 * isArmMacOs() is true only on a Mac whose architecture is aarch64.
 */
package t3.utils;

import org.apache.commons.lang3.SystemUtils;

import app.platform.ServiceLocator;

/**
 * Static shortcuts to the host facts of {@link ServiceLocator#getEnvironment()}.
 */
public final class Platform {
    private Platform() {
    }

    public static boolean isWindows() {
        return ServiceLocator.getEnvironment().isWindows();
    }

    public static boolean isMac() {
        return ServiceLocator.getEnvironment().isMac();
    }

    public static boolean isLinux() {
        return ServiceLocator.getEnvironment().isLinux();
    }

    public static boolean isAarch64() {
        return "aarch64".equals(SystemUtils.OS_ARCH);
    }

    public static boolean isArmMacOs() {
        return isMac() && "aarch64".equals(SystemUtils.OS_ARCH);
    }
}
