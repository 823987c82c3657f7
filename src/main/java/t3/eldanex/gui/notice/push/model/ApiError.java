package t3.eldanex.gui.notice.push.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error reported by the notification feed.
 */
public class ApiError {
    /**
     * Filled by Jackson from the "message" field; null when the feed leaves it out.
     */
    @JsonProperty
    private String message;

    public String getMessage() {
        return message;
    }
}
