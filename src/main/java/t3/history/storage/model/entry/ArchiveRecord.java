package t3.history.storage.model.entry;

import t3.history.index.HistoryIndex;

/**
 * A revision: the text of one record (what) as it was at a history entry.
 */
public class ArchiveRecord {
    private final HistoryIndex index;
    /**
     * What is the record id as text; text is the record as UTF-8 extended JSON.
     */
    private final String what;
    private final long timestamp;
    private final byte[] text;

    public ArchiveRecord(HistoryIndex index, String what, long timestamp, byte[] text) {
        this.index = index;
        this.what = what;
        this.timestamp = timestamp;
        this.text = text;
    }

    public HistoryIndex getIndex() {
        return index;
    }

    public String getWhat() {
        return what;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getText() {
        return text;
    }
}
