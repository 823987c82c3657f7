/*
 * Pairs loaded entries with a migrated flag; BookmarkStore's constructor substitutes an empty list
 * for null entries and saves immediately when migrated is true.
 */
package t3.eldanex.gui.bookmarks;

import java.util.List;

/**
 * Loaded entries together with whether they were migrated.
 */
public class LoadResult {

    private final List entries;
    private final boolean migrated;

    public LoadResult(List entries, boolean migrated) {
        this.entries = entries;
        this.migrated = migrated;
    }

    public List getEntries() {
        return entries;
    }

    public boolean isMigrated() {
        return migrated;
    }

}
