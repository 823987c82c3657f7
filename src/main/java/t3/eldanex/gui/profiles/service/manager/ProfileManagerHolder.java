/*
 * Builds one ProfileManager on demand from the credential profiles and links files under the
 * application's base directory, and builds it again when that directory differs from the one it
 * was built for. Any exception while building is logged and leaves no manager, so callers get an
 * empty Optional.
 */
package t3.eldanex.gui.profiles.service.manager;

import java.util.Optional;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.store.CredentialRepository;
import t3.utils.AppDirectories;
import t3.utils.JsonFileStorage;

/**
 * Opens the credential profiles on first use; there are none when their file cannot be read.
 */
public final class ProfileManagerHolder {
    private static final String PROFILES_FILE = "ssh-credential-profiles.json";
    private static final String LINKS_FILE = "ssh-credential-links.json";
    private static ProfileManager manager;
    /**
     * The base directory, as a string, that the current manager was built for; each call compares
     * it with the current one.
     */
    private static String home;

    private ProfileManagerHolder() {
    }

    /**
     * Opened again when the user's home has changed.
     */
    public static synchronized Optional<ProfileManager> getProfileManager() {
        final String currentHome = AppDirectories.getBaseDirectory().toString();
        if (manager == null || !currentHome.equals(home)) {
            home = currentHome;
            try {
                final JsonFileStorage storage = JsonFileStorage.getInstance();
                manager = new ProfileManager(new CredentialRepository(storage, AppDirectories.getFile(PROFILES_FILE)),
                        storage, AppDirectories.getFile(LINKS_FILE));
            } catch (Exception e) {
                Logger.error(e, "Could not open the credential profiles");
                // Clearing it means the next call tries again, even when the directory has not
                // changed.
                manager = null;
            }
        }
        return Optional.ofNullable(manager);
    }
}
