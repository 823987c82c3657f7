package t3.eldanex.gui.store;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import t3.eldanex.gui.profile.CredentialProfile;
import t3.utils.JsonFileStorage;

/**
 * A persisted store for SSH credentials.
 */
public class CredentialRepository extends FileRepository {
    /**
     * Loads the file at construction, going through load, which this class overrides to build
     * profiles.
     */
    public CredentialRepository(JsonFileStorage pt, Path f) throws Exception {
        super(pt, f);
    }

    /**
     * Create instances of {@link CredentialProfile} for the configuration saved in the provided map.
     * @param map the map whose elements define CredentialProfiles
     * @throws Exception if an error occurs
     */
    @Override
    protected void load(Map map) throws Exception {
        // Each value must be a map in the form toMap writes; a different shape fails in a cast.
        for(Object o: map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            CredentialProfile cf = CredentialProfile.fromMap((Map) e.getValue());
            // entries is the raw map of the base class; here it holds CredentialProfile values
            // keyed by the file key.
            this.entries.put(key, cf);
        }
    }

    /**
     * Create an in-memory copy of the store with {@link CredentialProfile} instances as plain maps.
     * @return the copy
     */
    @Override
    protected Map snapshot() {
        // Profiles are turned back into plain maps so the storage writes what load can read.
        ConcurrentHashMap<String,Map> o = new ConcurrentHashMap<>();
        // The cast assumes every value is a CredentialProfile; a value of another type put through
        // put fails here.
        this.entries.forEach((BiConsumer<String, CredentialProfile>) (k, v) -> o.put(k, CredentialProfile.toMap(v)));
        return o;
    }
}
