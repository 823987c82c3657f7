/*
 * Maps program events to the quickstart feature that each one marks as tried.
 */
package t3.eldanex.gui.welcome;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import t3.utils.eventbus.EventType;
import t3.utils.events.ProgressEvent;

/**
 * Which quickstart feature each program event shows the user has tried.
 */
public final class FeatureMap {
    /**
     * Keys are Enum<?>, so events of two enum types share one map; a duplicate key makes the
     * builder throw when the class loads.
     */
    public static final Map<Enum<?>, WhatsNewFeature> EVENT_FEATURES = ImmutableMap.<Enum<?>, WhatsNewFeature>builder()
            .put(EventType.CONNECTED, WhatsNewFeature.MAKE_CONNECTION)
            .put(EventType.QUERY_PROFILER_OPEN_EXPLAIN_PLAN, WhatsNewFeature.QUERY_EXPLAIN)
            .put(ProgressEvent.SEARCH_IN_EXECUTED, WhatsNewFeature.SEARCH_IN)
            .put(ProgressEvent.QUERY_CODE_GENERATED, WhatsNewFeature.QUERY_CODE_EXEC)
            .put(ProgressEvent.BULK_UPDATE, WhatsNewFeature.BULK_UPDATE)
            .build();

    private FeatureMap() {
    }
}
