package t3.eldanex.gui.notice.push.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The notification feed's answer: the pending notifications, or an error.
 */
public class ApiResponse {
    /**
     * Jackson sets these private fields directly; either is null when the feed's answer lacks it.
     */
    @JsonProperty
    private ApiError error;
    @JsonProperty
    private List<NotificationDefinition> results;

    public ApiError getError() {
        return error;
    }

    public List<NotificationDefinition> getResults() {
        return results;
    }
}
