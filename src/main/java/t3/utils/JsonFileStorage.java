package t3.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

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
    /**
     * One shared instance, so the mapper is configured only once.
     */
    private static final JsonFileStorage INSTANCE = new JsonFileStorage();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Values other than strings, numbers and booleans (instants, enums, secrets, nested maps) are
     * written with their type, so they are read back as the same types.
     */
    private JsonFileStorage() {
        mapper.registerModule(new JavaTimeModule());
        // JAVA_LANG_OBJECT tags only values declared as Object, i.e. the map's values; a tagged
        // class outside the java., t3. and app. packages is refused on read, and the whole map
        // comes back empty.
        mapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("java.")
                .allowIfSubType("t3.")
                .allowIfSubType("app.")
                .build(), ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT);
    }

    public static JsonFileStorage getInstance() {
        return INSTANCE;
    }

    /**
     * @return the stored map, or a new empty one when the file is missing or unreadable
     */
    public Map read(Path path) {
        // A missing file, as on first start, is not logged.
        if (!Files.exists(path)) {
            return new HashMap();
        }
        try {
            // Parse and type errors are IOExceptions too, so a damaged file is logged and read as
            // empty.
            return mapper.readValue(path.toFile(), new TypeReference<HashMap<String, Object>>() {
            });
        } catch (IOException e) {
            Logger.error(e, "Could not read {0}", path);
            return new HashMap();
        }
    }

    /**
     * Failures are logged, so a settings write never breaks the caller.
     *
     * @return whether the file was written
     */
    public boolean write(Path path, Map map) {
        try {
            // Missing folders are created first, so the first save works.
            Files.createDirectories(path.getParent());
            mapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), map);
            return true;
        } catch (IOException e) {
            Logger.error(e, "Could not write {0}", path);
            return false;
        }
    }
}
