package t3.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import t3.resources.QueryMetadata;
import t3.resources.TreeItem;

/**
 * The resources of one kind that lie in shared folders, by the link of their folder.
 */
public class QueryStore {
    private final TreeItem kind;
    /**
     * Linked map, so links keep the order they were first added in.
     */
    private final Map<ResourceLink, List<QueryMetadata>> entries = new LinkedHashMap<>();

    public QueryStore(TreeItem kind) {
        this.kind = kind;
    }

    /**
     * @return the resource with the id, in any linked folder, or null
     */
    public synchronized QueryMetadata find(String id) {
        // Searches every folder; when two folders hold the same id, the link added first wins.
        return entries.values().stream().flatMap(Collection::stream)
                .filter(resource -> resource.getDetails().getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Adds the resources to the link's folder, each in place of one with its id.
     *
     * @return whether any resource was given
     */
    public synchronized boolean add(ResourceLink link, List<? extends ResourceMetadata> resources) {
        // Each resource is stored as its query metadata.
        List<QueryMetadata> added = resources.stream().map(ResourceMetadata::getQueryMetadata).toList();
        // Removing by id first keeps one entry per id in the folder when a resource is added
        // again.
        remove(link, added);
        // A new link gets a list of its own, even when no resources are given.
        entries.computeIfAbsent(link, key -> new ArrayList<>()).addAll(added);
        return !added.isEmpty();
    }

    /**
     * @return whether any of the resources was in the link's folder
     */
    public synchronized boolean remove(ResourceLink link, List<QueryMetadata> resources) {
        List<QueryMetadata> stored = entries.get(link);
        if (stored == null) {
            return false;
        }
        // Matched by the id in the stored facts, not by object identity.
        boolean removed = stored.removeIf(entry -> resources.stream()
                .anyMatch(resource -> Objects.equals(resource.getDetails().getId(), entry.getDetails().getId())));
        // A folder left with no resources loses its link, so entries() does not list it.
        if (stored.isEmpty()) {
            entries.remove(link);
        }
        return removed;
    }

    /**
     * Puts the resources in place of those with their ids in the link's folder.
     */
    public synchronized void replace(ResourceLink link, List<QueryMetadata> resources) {
        List<QueryMetadata> stored = entries.get(link);
        // An unknown link is left alone and nothing is added.
        if (stored == null) {
            return;
        }
        for (QueryMetadata resource : resources) {
            // Only ids already stored are replaced; given resources with other ids are dropped.
            stored.replaceAll(entry -> entry.getDetails().getId().equals(resource.getDetails().getId()) ? resource : entry);
        }
    }

    /**
     * A copy of the resources by link, in the order the links were first used.
     */
    public synchronized Map<ResourceLink, List<QueryMetadata>> entries() {
        Map<ResourceLink, List<QueryMetadata>> copy = new LinkedHashMap<>();
        // The lists are copied, so callers cannot change the store outside the lock.
        entries.forEach((link, resources) -> copy.put(link, new ArrayList<>(resources)));
        return copy;
    }
}
