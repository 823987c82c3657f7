package t3.history.storage.model;

import t3.history.index.HistoryIndex;

/**
 * One entry of a collection's history: when it was made, how many documents it holds and whether
 * it was written completely ("success").
 */
public class TaskResult {
    /**
     * A status stays running until the entry has been written completely.
     */
    public static final String RUNNING = "running";
    public static final String SUCCESS = "success";

    /**
     * This is the primary key of the entry table, so there can be only one result per index.
     */
    private final HistoryIndex index;
    private final long timestamp;
    private final String status;
    private final int documentCount;

    public TaskResult(HistoryIndex index, long timestamp, String status, int documentCount) {
        this.index = index;
        this.timestamp = timestamp;
        this.status = status;
        this.documentCount = documentCount;
    }

    public HistoryIndex getIndex() {
        return index;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }

    public int getDocumentCount() {
        return documentCount;
    }
}
