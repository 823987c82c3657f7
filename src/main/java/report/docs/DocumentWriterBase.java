/*
 * Walks the analysis tree once, when it is built, and flattens it into entries with section
 * numbers for subclasses to write in order. The chart setting is copied from the report writer
 * base.
 */
package report.docs;

import java.util.ArrayList;
import java.util.List;

import t3.i.model.FieldNode;
import t3.i.model.InstanceNode;
import t3.i.model.SchemaAnalysis;
import t3.report.model.ReportWriterBase;

/**
 * The state of a report writer: the analysis and its nodes in document order, the root first,
 * then each field followed by its instances and their nested fields.
 */
public abstract class DocumentWriterBase {
    protected final SchemaAnalysis analysis;
    protected final List<NodeEntry> entries = new ArrayList<>();
    private final boolean chartsDisabled;

    protected DocumentWriterBase(ReportWriterBase base) {
        analysis = base.getAnalysis();
        chartsDisabled = base.isChartsDisabled();
        // The root gets an empty path. Top-level fields are numbered 1, 2, 3 across all the root's
        // children, so numbering continues from one child to the next instead of restarting.
        entries.add(new NodeEntry(analysis.rootNode, List.of()));
        int index = 0;
        for (InstanceNode documents : analysis.rootNode.getChildren()) {
            for (FieldNode field : documents.getNestedFields()) {
                addField(field, List.of(++index));
            }
        }
    }

    /**
     * Numbers depth-first: a field at [2] has instances [2, 1] and [2, 2]; the first nested field
     * of instance [2, 1] is [2, 1, 1], with instances [2, 1, 1, 1] and so on.
     */
    private void addField(FieldNode field, List<Integer> path) {
        entries.add(new NodeEntry(field, path));
        int index = 0;
        for (InstanceNode instance : field.getChildren()) {
            final List<Integer> instancePath = append(path, ++index);
            entries.add(new NodeEntry(instance, instancePath));
            int nestedIndex = 0;
            for (FieldNode nested : instance.getNestedFields()) {
                addField(nested, append(instancePath, ++nestedIndex));
            }
        }
    }

    private static List<Integer> append(List<Integer> path, int index) {
        // Copies the path, so sibling and child entries never share one list.
        final List<Integer> result = new ArrayList<>(path);
        result.add(index);
        return result;
    }

    public boolean isChartsDisabled() {
        return chartsDisabled;
    }
}
