package t3.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

/**
 * Keeps a map as a JSON object in a file.
 */
public final class JsonFileStorage {
    private static final JsonFileStorage INSTANCE = new JsonFileStorage();
    private final ObjectMapper mapper = new ObjectMapper();

    private JsonFileStorage() {
    }

    public static JsonFileStorage getInstance() {
        return INSTANCE;
    }

    /**
     * @return the stored map, or a new empty one when the file is missing or unreadable
     */
    public Map read(Path path) {
        if (!Files.exists(path)) {
            return new HashMap();
        }
        try {
            return mapper.readValue(path.toFile(), new TypeReference<HashMap<String, Object>>() {
            });
        } catch (IOException e) {
            Logger.error(e, "Could not read {0}", path);
            return new HashMap();
        }
    }

    /**
     * Failures are logged, so a settings write never breaks the caller.
     */
    public void write(Path path, Map map) {
        try {
            Files.createDirectories(path.getParent());
            mapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), map);
        } catch (IOException e) {
            Logger.error(e, "Could not write {0}", path);
        }
    }
}
