/*
 * Describes an export target file by its folder and file name. It turns that pair into the map
 * form, whose "type" entry ExportContainer.fromMap uses to choose this class, and rebuilds it from
 * that form.
 */
package t3.utils.export;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A file that exported output is written to: its folder and its name.
 */
public class ExportFile extends ExportContainer {
    static final String TYPE = "file";

    private final String folder;
    private final String fileName;

    public ExportFile(Path path) {
        // Resolving to an absolute path first gives a parent folder even for a bare name:
        // "out.csv" becomes the working directory plus "out.csv".
        Path absolute = path.toAbsolutePath();
        this.folder = absolute.getParent().toString();
        this.fileName = absolute.getFileName().toString();
    }

    public static ExportFile fromMap(Map map) {
        return new ExportFile(Paths.get((String) map.get("folder"), (String) map.get("fileName")));
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        map.put("type", TYPE);
        map.put("folder", folder);
        map.put("fileName", fileName);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the stored folder and name strings, and hashCode uses the same two
        // fields.
        return o instanceof ExportFile other && folder.equals(other.folder) && fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(folder, fileName);
    }

    @Override
    public String toString() {
        return Paths.get(folder, fileName).toString();
    }
}
