package t3.eldanex.gui.bookmarks;

import java.util.Map;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

/**
 * Brings an entry of a store file written before version 2 to the current form, in place: the
 * entry's id was kept as "uuid" and its folder as "folderId".
 */
class LegacyEntryMigrator implements Consumer<Map> {
    private final BookmarkStore store;

    LegacyEntryMigrator(BookmarkStore store) {
        this.store = store;
    }

    @Override
    public void accept(Map entry) {
        rename(entry, "uuid", "id");
        rename(entry, "folderId", "parentId");
        // Logged for every entry passed in, renamed or not.
        Logger.debug("Migrated saved query {0} of {1}", entry.get("id"), store.storageFile());
    }

    private static void rename(Map entry, String legacyKey, String key) {
        if (entry.containsKey(legacyKey)) {
            // A key already in the current form wins; the legacy key is removed either way.
            entry.putIfAbsent(key, entry.remove(legacyKey));
        }
    }
}
