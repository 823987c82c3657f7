package t3.eldanex.gui.profiles.service.manager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import t3.eldanex.gui.profile.CredentialProfile;
import t3.eldanex.gui.store.CredentialRepository;
import t3.utils.JsonFileStorage;
import t3.utils.security.secret.SecureString;

/**
 * The SSH credential profiles, by name, and which connection uses which profile. A connection that
 * uses none keeps its own SSH credentials.
 */
public class ProfileManager {
    private final CredentialRepository repository;
    private final JsonFileStorage storage;
    private final Path linksFile;
    /**
     * Connection id as text to profile name; read from linksFile at start and written back whole
     * on every change.
     */
    private final Map<String, String> links = new HashMap<>();

    public ProfileManager(CredentialRepository repository, JsonFileStorage storage, Path linksFile) {
        this.repository = repository;
        this.storage = storage;
        this.linksFile = linksFile;
        storage.read(linksFile).forEach((id, name) -> links.put((String) id, (String) name));
    }

    /**
     * The connection keeps its own SSH credentials and uses no profile.
     */
    public synchronized void storeConnection(ConnectionConfig config) throws Exception {
        // The file is only rewritten when a link was actually removed.
        if (links.remove(config.getId().toString()) != null) {
            saveLinks();
        }
    }

    /**
     * Saves the profile and has the connection use it.
     */
    public synchronized void saveProfile(CredentialProfile profile, UUID connectionId, String reason) throws Exception {
        // The profile is stored before the link. If writing the links fails, the exception comes
        // after the map has already changed.
        repository.put(profile.getName(), profile);
        links.put(connectionId.toString(), profile.getName());
        saveLinks();
        Logger.debug("Saved credential profile {0} for {1} ({2})", profile.getName(), connectionId, reason);
    }

    /**
     * Saves the profile under its name.
     */
    public void putProfile(CredentialProfile profile) throws Exception {
        repository.put(profile.getName(), profile);
    }

    public boolean hasProfile(String name) {
        // A null name is never looked up.
        return name != null && repository.containsKey(name);
    }

    /**
     * Whether the name clashes, ignoring case, with another profile than the one of that name,
     * unless the connection already uses that other profile.
     */
    public synchronized boolean isNameTaken(String name, UUID connectionId) {
        // E.g. with a profile "Prod", the name "prod" is taken unless this connection uses "Prod";
        // "Prod" itself is not, as it names that profile.
        final String own = links.get(connectionId.toString());
        return ((java.util.Set<String>) repository.keys()).stream()
                .anyMatch(key -> key.equalsIgnoreCase(name) && !key.equals(name) && !key.equals(own));
    }

    public Object findProfileByName(String name) {
        return name == null ? null : repository.get(name);
    }

    /**
     * @return the profile the connection uses, or null
     */
    public synchronized CredentialProfile findProfile(UUID connectionId) {
        final String name = links.get(connectionId.toString());
        return name == null ? null : (CredentialProfile) repository.get(name);
    }

    /**
     * The names of all profiles.
     */
    public java.util.List<String> getProfileNames() {
        // Sorted case-sensitively, so upper-case names come before lower-case ones.
        return ((java.util.Set<String>) repository.keys()).stream().sorted().toList();
    }

    /**
     * Forgets the saved passwords of every profile, as when the key that encrypted them is gone.
     */
    public synchronized void clearPasswords() {
        // Both passwords become a new SecureString and the profile is stored again. A failure is
        // logged, not thrown, and ends the loop; profiles handled before it keep the change.
        try {
            for (Object name : repository.keys()) {
                final CredentialProfile profile = (CredentialProfile) repository.get((String) name);
                profile.setSshPassword(new SecureString());
                profile.setPrivateKeyPassword(new SecureString());
                repository.put((String) name, profile);
            }
        } catch (Exception e) {
            Logger.error(e, "Could not clear the passwords of the credential profiles");
        }
    }

    private void saveLinks() throws Exception {
        // A copy is written, so storage does not share the live map; a false result becomes an
        // exception.
        if (!storage.write(linksFile, new HashMap<>(links))) {
            throw new Exception("Failed to save to " + linksFile);
        }
    }
}
