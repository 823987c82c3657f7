package t3.model;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import t3.resources.QueryMetadata;

/**
 * The places of saved queries and folders among their siblings in the bookmark tree.
 */
public enum TreePositions {
    INSTANCE;

    private final Map<UUID, Integer> positions = new ConcurrentHashMap<>();

    /**
     * Numbers the siblings in the order given.
     */
    public void setResourcesPositionOnTree(List<QueryMetadata> siblings) {
        // Positions from earlier calls are kept until removed; a sibling numbered again takes its
        // new place.
        for (int i = 0; i < siblings.size(); i++) {
            positions.put(siblings.get(i).getId(), i);
        }
    }

    /**
     * Orders by place; resources without one come after the others, by name.
     */
    public Comparator<QueryMetadata> getComparator() {
        // Resources with no place get Integer.MAX_VALUE and so sort after all placed ones; equal
        // places fall back to name, ignoring case.
        return Comparator.<QueryMetadata>comparingInt(resource -> positions.getOrDefault(resource.getId(), Integer.MAX_VALUE))
                .thenComparing(QueryMetadata::getName, String.CASE_INSENSITIVE_ORDER);
    }

    public void removeResourcePositionFromCache(UUID id) {
        positions.remove(id);
    }
}
