package t3.eldanex.gui.notice.push.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import t3.utils.Edition;
import t3.utils.connman.version.ServerVersion;

/**
 * A notification of the feed, with the program versions and editions it is meant for. A missing
 * bound or edition list does not restrict it.
 */
public class NotificationDefinition {
    @JsonProperty
    private UUID id;
    @JsonProperty
    private String title;
    @JsonProperty
    private String message;
    /**
     * Bounds are kept as text and parsed with ServerVersion on every check.
     */
    @JsonProperty
    private String minVersion;
    @JsonProperty
    private String maxVersion;
    @JsonProperty
    private List<Edition> editions;

    public UUID getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Whether the notification is meant for the version (bounds included) and the edition.
     */
    public boolean isApplicable(ServerVersion version, Edition edition) {
        // Inclusive: a version equal to minVersion or maxVersion passes; only a version strictly
        // outside a set bound is refused.
        if (minVersion != null && version.compareTo(ServerVersion.parse(minVersion)) < 0) {
            return false;
        }
        if (maxVersion != null && version.compareTo(ServerVersion.parse(maxVersion)) > 0) {
            return false;
        }
        // Null or empty editions match every edition.
        return editions == null || editions.isEmpty() || editions.contains(edition);
    }
}
