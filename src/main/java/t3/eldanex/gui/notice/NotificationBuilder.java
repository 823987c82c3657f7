/*
 * Collects a notice's fields through chained calls and turns them into a NotificationMessage;
 * withLevel and withOptOut return the same builder, so build can follow them directly.
 */
package t3.eldanex.gui.notice;

import t3.utils.FeatureGuard;

/**
 * Builds a notice: level INFO and no opt-out unless set, issued for the running program version.
 */
public final class NotificationBuilder {
    private final NotificationType type;
    private final String message;
    private NotificationLevel level = NotificationLevel.INFO;
    private boolean optOut;

    public NotificationBuilder(NotificationType type, String message) {
        this.type = type;
        this.message = message;
    }

    public NotificationBuilder withLevel(NotificationLevel level) {
        this.level = level;
        return this;
    }

    public NotificationBuilder withOptOut() {
        this.optOut = true;
        return this;
    }

    public NotificationMessage build() {
        // The version is read from FeatureGuard when build is called.
        return new NotificationMessage(type, message, level, optOut, FeatureGuard.getServerVersion());
    }
}
