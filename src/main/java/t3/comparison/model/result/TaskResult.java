package t3.comparison.model.result;

import java.util.List;

/**
 * The comparison of one record: how its documents compare, the paths of the compared fields that
 * differ, and the documents.
 */
public class TaskResult {
    private final Object recordId;
    private final ResultType type;
    /**
     * Paths such as "a.b" or "tags.0": source paths first, then target-only ones. The list is
     * empty unless the type is DIFFERENT.
     */
    private final List<String> differences;
    private final DocumentPair documents;

    public TaskResult(Object recordId, ResultType type, List<String> differences, DocumentPair documents) {
        this.recordId = recordId;
        this.type = type;
        // The list is held as passed in, so later changes by the caller show through
        // getDifferences.
        this.differences = differences;
        this.documents = documents;
    }

    public Object getRecordId() {
        return recordId;
    }

    public ResultType getType() {
        return type;
    }

    public List<String> getDifferences() {
        return differences;
    }

    public DocumentPair getDocuments() {
        return documents;
    }
}
