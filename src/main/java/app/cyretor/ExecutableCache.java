/*
 * Process-wide cache that maps an executable path string to the set of command-line options it
 * supports. The eager singleton seeds itself from a bundled resource of help output for the
 * bundled mongosh. That entry is keyed by the bundled mongosh path. If the resource is missing or
 * unreadable, an error is logged and the map starts empty.
 */
package app.cyretor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.mongoaccess.MongoAccessManager;

public class ExecutableCache {
    private static final ExecutableCache INSTANCE = new ExecutableCache();

    private final Map<String, Set> optionsByKey = new HashMap<String, Set>();

    private ExecutableCache() {
        // Absolute resource path, resolved through the class loader of MongoAccessManager.
        final String path = "/t3/dataman/mongodb/helpCommandOutputBundledMongosh";
        InputStream stream = MongoAccessManager.class.getResourceAsStream(path);

        if (null == stream) {
            Logger.error("Failed to access the file with the supported options for the bundled mongosh.");
            return;
        }

        List<String> lines = new ArrayList<>();

        try {
            BufferedReader bReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    
            String line;
        
            while ((line = bReader.readLine()) != null) {
                lines.add(line);
            }

        } catch (UnsupportedEncodingException exUnsupported) {
            Logger.error("Encountered an unsupported encoding while reading supported options for bundled mongosh.");
            return;
        } catch (IOException exIO) {
            Logger.error("An IO error occurred while reading supported options for bundled mongosh.");
            return;
        }

        // CyreTorExecutor.parseOptions turns the raw help lines into the option set stored for the
        // bundled shell.
        Set options = CyreTorExecutor.parseOptions(lines);
        
        // The key is the path's string form, so lookups must use that same string to find this
        // entry.
        String bundledMongoshPath = AppDirectories.getBundledMongoshPath().toString();

        putOptions(bundledMongoshPath, options);
    }

    public static ExecutableCache getInstance() {
        return INSTANCE;
    }

    public boolean hasOptions(String key) {
        return optionsByKey.containsKey(key);
    }

    /**
     * Returns null for an unknown key, so callers check hasOptions first.
     */
    public Set getOptions(String key) {
        return optionsByKey.get(key);
    }

    /**
     * Replaces any set already stored under the same key.
     */
    public void putOptions(String key, Set options) {
        optionsByKey.put(key, options);
    }
}
