package t3.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import t3.eldanex.gui.notice.push.model.ApiResponse;

/**
 * Reads JSON into the program's types; properties the types do not have are skipped.
 */
public final class JsonUtils {
    /**
     * Skipping unknown properties lets responses with extra fields still parse; one configured
     * mapper is shared by all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    /**
     * The caller casts the result; malformed JSON throws JsonProcessingException.
     */
    public static Object fromJson(String json, Class type) throws JsonProcessingException {
        return MAPPER.readValue(json, type);
    }

    /**
     * @return the member of the object, or null when it is absent or JSON null
     */
    public static JsonElement getElement(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A JSON null counts as absent, so callers check only for null.
        return element == null || element.isJsonNull() ? null : element;
    }

    public static ApiResponse parseNotificationResponse(String json) throws JsonProcessingException {
        return MAPPER.readValue(json, ApiResponse.class);
    }
}
