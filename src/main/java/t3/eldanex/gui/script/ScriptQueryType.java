/*
 * Makes a bookmark entry for a shell script with the time it was saved, and its kind is always
 * SCRIPT.
 */
package t3.eldanex.gui.script;

import java.time.Instant;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.resources.QueryKind;

/**
 * A shell script saved in the bookmark tree.
 */
public class ScriptQueryType extends BookmarkEntry {

    public ScriptQueryType(String script, Instant date) {
        super(null, script, date);
    }

    /**
     * Lets callers get the kind without an instance.
     */
    public static QueryKind kind() {
        return QueryKind.SCRIPT;
    }

    @Override
    public QueryKind getItemType() {
        return kind();
    }
}
