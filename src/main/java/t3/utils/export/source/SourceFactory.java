package t3.utils.export.source;

import java.util.Map;

/**
 * Rebuilds a stored source from its map.
 */
public final class SourceFactory {
    private SourceFactory() {
    }

    public static SourceDescriptor create(SourceType type, Map map) {
        // CONNECTION is the only kind, and any other falls to it. A null type throws in the
        // switch.
        switch (type) {
        case CONNECTION:
        default:
            return SourceDescriptor.fromMap(map);
        }
    }
}
