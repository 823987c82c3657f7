package t3.utils.export;

import java.util.Map;

/**
 * Where exported output goes. Stored as a map whose "type" names the kind of container.
 */
public abstract class ExportContainer {

    public abstract String getType();

    public abstract Map toMap();

    /**
     * Only the "file" type is known. Any other type, or a missing one, throws
     * IllegalArgumentException.
     */
    public static ExportContainer fromMap(Map map) {
        String type = (String) map.get("type");
        if (ExportFile.TYPE.equals(type)) {
            return ExportFile.fromMap(map);
        }
        throw new IllegalArgumentException("Unknown export container type: " + type);
    }
}
