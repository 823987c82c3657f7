/*
 * Polls a fixed notifications endpoint with the supplied WebClient and turns the JSON body into a
 * list of notification definitions. fetch swallows every failure, logging it and returning an
 * empty list, so callers never see an exception.
 */
package t3.eldanex.gui.notice.push;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.common.net.http.WebClient;
import t3.eldanex.gui.notice.push.model.ApiResponse;
import t3.utils.JsonUtils;

public class NotificationFetcher
{
    public static final String NOTIFICATIONS_URL = "http://localhost:5000/notifications";
    private final WebClient client;

    public NotificationFetcher(WebClient client)
    {
        this.client = client;
    }

    /**
     * Non-200 status, a bad URI, a JSON error or an API error field all end in the catch block and
     * yield an empty list.
     */
    public List fetch()
    {
        try
        {
            var request = client.get(new URI(NOTIFICATIONS_URL));
            var response = request.execute();
            if (response.getStatusCode() != 200) {
                throw new RuntimeException(response.getBody());
            }

            String body = response.getBody();
            return parse(body);
        }
        catch (Exception e)
        {
            Logger.error("Exception while fetching notification message: " + e, e);
            return Collections.emptyList();
        }
    }

    /**
     * transforms json string into list of pending notifications
     */
    public List parse(String json) throws JsonProcessingException
    {
        ApiResponse parsed = JsonUtils.parseNotificationResponse(json);
        // An error object in the response wins over any results and becomes an exception that
        // fetch catches.
        if (parsed.getError() != null)
            throw new RuntimeException("API error: " + parsed.getError().getMessage());

        return (List) parsed.getResults();
    }
}
