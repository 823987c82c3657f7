/*
 * Makes the error notice for critical memory use, with the figures in whole megabytes and a
 * percentage.
 */
package t3.eldanex.gui.notice;

/**
 * Notices that the program raises itself.
 */
public final class NotificationFactory {
    private static final long MEGABYTE = 1024L * 1024L;

    private NotificationFactory() {
    }

    public static NotificationMessage criticalMemoryUsage(long usedBytes, long maxBytes) {
        // Integer division truncates, so 750 of 1000 bytes gives 75; a max of zero or less reports
        // 100 instead of dividing by zero.
        long percent = maxBytes > 0 ? usedBytes * 100 / maxBytes : 100;
        return new NotificationBuilder(NotificationType.CRITICAL_MEMORY_USAGE,
                "Memory usage is critical: " + usedBytes / MEGABYTE + " MB of " + maxBytes / MEGABYTE + " MB (" + percent
                        + "%) in use. Close some tabs or save your work and restart.")
                .withLevel(NotificationLevel.ERROR)
                .build();
    }
}
