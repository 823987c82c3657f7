package t3.eldanex.gui.bookmarks;

import java.time.Instant;

import t3.resources.QueryKind;

/**
 * A folder of the bookmark tree.
 */
public class Folder extends BookmarkEntry {

    public Folder(String name, Instant created) {
        // A folder holds no text, so its toString gives its name.
        super(name, null, created);
    }

    public static QueryKind kind() {
        return QueryKind.FOLDER;
    }

    @Override
    public QueryKind getItemType() {
        return kind();
    }
}
