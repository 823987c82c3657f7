package t3.team.sharing;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import t3.sharing.ShareContext;
import t3.team.ShareTarget;

/**
 * The shared folders that the signed-in account is a member of and their resources, as last read
 * from the sharing service: each folder by the id of the root it is shown under among the saved
 * queries, each resource by its id there.
 */
public enum SharedResources {
    INSTANCE;

    /**
     * These are concurrent maps, so reads may run while a folder is being replaced.
     */
    private final Map<UUID, ShareTarget> folders = new ConcurrentHashMap<>();
    private final Map<UUID, ShareContext> resources = new ConcurrentHashMap<>();

    /**
     * Takes the folder's resources in place of those it held before.
     */
    public void putFolder(UUID rootId, ShareTarget folder, List<ShareContext> folderResources) {
        folders.put(rootId, folder);
        // The folder's old resources are dropped first, so ones since removed from it do not
        // linger. Matching relies on ShareTarget.equals.
        resources.values().removeIf(resource -> folder.equals(resource.getFolder()));
        // A resource id already held under another folder is taken over by this one.
        folderResources.forEach(resource -> resources.put(resource.getResourceUuid(), resource));
    }

    /**
     * @return the folder shown under the root, or null
     */
    public ShareTarget getFolder(UUID rootId) {
        return folders.get(rootId);
    }

    /**
     * @return the shared resource of the saved query, or null for one kept on this machine only
     */
    public ShareContext getResource(UUID id) {
        return resources.get(id);
    }
}
