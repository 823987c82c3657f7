package report.docs;

import java.util.ArrayList;
import java.util.List;

/**
 * A field or instance node of the report with its section number, e.g. [2, 1] for "2.1.", and
 * its charts.
 */
class NodeEntry {
    /**
     * The analysis root, a FieldNode or an InstanceNode. The root's path is empty.
     */
    final Object node;
    final List<Integer> path;
    final List<ChartHolder> charts = new ArrayList<>();

    NodeEntry(Object node, List<Integer> path) {
        this.node = node;
        this.path = path;
    }
}
