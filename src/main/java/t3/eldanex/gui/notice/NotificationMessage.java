package t3.eldanex.gui.notice;

import t3.utils.connman.version.ServerVersion;

/**
 * One notice for the banner. The server notification is the program version the notice was
 * issued for: an opted-out notice stays away while that version matches.
 */
public final class NotificationMessage {
    private final NotificationType type;
    private final String message;
    private final NotificationLevel level;
    private final boolean optOut;
    /**
     * Set by NotificationBuilder from FeatureGuard.getServerVersion() at build time. It is never
     * changed afterwards.
     */
    private final ServerVersion serverNotification;

    /**
     * Package-private, so code outside this package builds notices through NotificationBuilder.
     */
    NotificationMessage(NotificationType type, String message, NotificationLevel level, boolean optOut,
            ServerVersion serverNotification) {
        this.type = type;
        this.message = message;
        this.level = level;
        this.optOut = optOut;
        this.serverNotification = serverNotification;
    }

    public NotificationType getType() {
        return type;
    }

    /**
     * May hold {@code <a>} links, as it is shown in an SWT Link.
     */
    public String getMessage() {
        return message;
    }

    public NotificationLevel getLevel() {
        return level;
    }

    /**
     * True only if withOptOut() was called on the builder.
     */
    public boolean hasOptOut() {
        return optOut;
    }

    public ServerVersion getServerNotification() {
        return serverNotification;
    }
}
