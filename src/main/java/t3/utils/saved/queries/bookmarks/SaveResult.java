package t3.utils.saved.queries.bookmarks;

import t3.eldanex.gui.bookmarks.BookmarkEntry;

/**
 * The outcome of saving, editing or deleting a saved query: whether it was saved, and the entry as
 * saved.
 */
public class SaveResult {
    public static final SaveResult BOOKMARK_NOT_SAVED = new SaveResult(false, null);
    /**
     * Holds the same values as BOOKMARK_NOT_SAVED, so only a reference comparison tells the two
     * apart.
     */
    public static final SaveResult BOOKMARK_DELETED = new SaveResult(false, null);

    private final boolean saved;
    private final BookmarkEntry entry;

    private SaveResult(boolean saved, BookmarkEntry entry) {
        this.saved = saved;
        this.entry = entry;
    }

    /**
     * The entry was saved in place of the previous one.
     */
    public static SaveResult isEdited(BookmarkEntry previous, BookmarkEntry entry) {
        // previous is not kept; getEntry returns only the new entry.
        return new SaveResult(true, entry);
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * @return the entry as saved, or null when nothing was saved
     */
    public BookmarkEntry getEntry() {
        return entry;
    }
}
