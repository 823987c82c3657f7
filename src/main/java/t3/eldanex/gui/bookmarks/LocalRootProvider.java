package t3.eldanex.gui.bookmarks;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;

/**
 * The saved queries and folders of this machine, kept in bookmarks.json in the program's folder,
 * under one root folder that is not stored.
 */
public class LocalRootProvider extends BookmarkStore {
    private static final String FILE_NAME = "bookmarks.json";
    /**
     * A fixed id, so that entries lying directly in the root keep a valid parentId across runs.
     */
    private static final UUID ROOT_ID = new UUID(0L, 0L);
    private static LocalRootProvider instance;

    private final Folder root;

    LocalRootProvider() {
        root = new Folder("Saved Queries", Instant.EPOCH);
        root.setId(ROOT_ID);
    }

    public static synchronized LocalRootProvider getInstance() {
        // Made on first use; synchronized so that only one instance is ever made.
        if (instance == null) {
            instance = new LocalRootProvider();
        }
        return instance;
    }

    public Folder getRoot() {
        return root;
    }

    @Override
    protected Path storageFile() {
        return AppDirectories.getFile(FILE_NAME);
    }

    /**
     * Entries that cannot be read are left out; entries without an id or date get one, and then
     * count as migrated so that the file is written with them.
     */
    @Override
    protected LoadResult loadResult() {
        List<BookmarkEntry> entries = new ArrayList<>();
        for (Object map : loadEntries()) {
            try {
                // An entry that cannot be read does not stop the others from loading.
                entries.add(BookmarkEntry.fromMap((Map) map));
            } catch (RuntimeException e) {
                Logger.warn(e, "A saved query in {0} could not be read: {1}", storageFile(), map);
            }
        }
        // Checked before the missing values are assigned, since afterwards every entry has both.
        boolean incomplete = entries.stream().anyMatch(entry -> entry.getId() == null || entry.getDate() == null);
        assignMissingDates(assignMissingIds(entries));
        return new LoadResult(entries, incomplete);
    }
}
