package t3.comparison.model.item;

/**
 * One record to compare, named by its record id (the _id, or a document of the match fields'
 * values).
 */
public class TaskItem {
    /**
     * Either an _id value or a Document of match field values. loadTargetDocument uses the latter
     * directly as its find filter.
     */
    private final Object recordId;

    public TaskItem(Object recordId) {
        this.recordId = recordId;
    }

    public Object getRecordId() {
        return recordId;
    }
}
