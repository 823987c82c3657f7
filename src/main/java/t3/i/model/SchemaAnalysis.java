/*
 * Holds the field tree of one analysis together with its scan mode, database and collection names,
 * start and end times and user name, and derives summary figures from the tree. getFields walks
 * depth first from the root through the nested fields of each instance, and the summary counts are
 * taken over that list. The three summary methods each return four entries that line up by index:
 * label, value and note.
 */
package t3.i.model;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of analysing a collection: the tree of its fields under a root node, and how, when
 * and by whom the documents were read.
 */
public class SchemaAnalysis {
    public final FieldNode rootNode;
    private final ScanMode scanMode;
    private final String databaseName;
    private final String collectionName;
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;
    private final String userName;

    public SchemaAnalysis(FieldNode rootNode, ScanMode scanMode, String databaseName, String collectionName,
            LocalDateTime startTime, LocalDateTime endTime, String userName) {
        this.rootNode = rootNode;
        this.scanMode = scanMode;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.userName = userName;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    /**
     * For example, a start at 10:00:00.000 and an end at 10:00:02.500 give 2500.
     */
    public long getDurationMillis() {
        return Duration.between(startTime, endTime).toMillis();
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Taken from the root node's count.
     */
    public long getAnalyzedDocuments() {
        return rootNode.getCount();
    }

    /**
     * Every document field below the root, depth first; array element positions are left out.
     */
    public List<FieldNode> getFields() {
        final List<FieldNode> fields = new ArrayList<>();
        collect(rootNode, fields);
        return fields;
    }

    /**
     * Recursion continues below nodes that isDocField rejects, so fields inside array elements are
     * still collected.
     */
    private static void collect(FieldNode field, List<FieldNode> fields) {
        for (InstanceNode instance : field.getChildren()) {
            for (FieldNode nested : instance.getNestedFields()) {
                if (nested.isDocField()) {
                    fields.add(nested);
                }
                collect(nested, fields);
            }
        }
    }

    public List<String> getSummaryLabels() {
        return List.of("Analyzed documents", "Fields", "Fields of more than one type", "Fields not always present");
    }

    public List<String> getSummaryValues() {
        final List<FieldNode> fields = getFields();
        // A field counts as having several types when it has more than one instance, or a numeric
        // instance with more than one part (for example int and double under one numeric node). A
        // field counts as not always present when its parent share is below 1, for example 0.8.
        return List.of(String.valueOf(getAnalyzedDocuments()), String.valueOf(fields.size()),
                String.valueOf(fields.stream().filter(f -> f.getChildren().size() > 1 || f.getChildren().stream()
                        .anyMatch(i -> i instanceof NumericField && ((NumericField) i).getParts().length > 1)).count()),
                String.valueOf(fields.stream().filter(f -> f.getParentShare() < 1).count()));
    }

    public List<String> getSummaryNotes() {
        return List.of("Documents read with the scan mode " + scanMode,
                "Distinct field paths, nested ones included",
                "Fields whose values have several types, e.g. String and Null",
                "Fields missing in some of the objects that could hold them");
    }
}
