package t3.utils.saved.queries.bookmarks.edit;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.resources.QueryKind;
import t3.utils.gui.ValidatedText;

/**
 * The content part of the edit dialog for one kind of saved query: it builds the edited entry.
 */
public interface ItemEditor {
    /**
     * @throws Exception when the content is not a valid query
     */
    BookmarkEntry createItem() throws Exception;

    QueryKind getKind();

    /**
     * The name typed for the entry.
     */
    default String readName(ValidatedText nameField) {
        // An empty field yields "" rather than null, so callers need not check for null.
        return nameField.getOptionalText().orElse("");
    }
}
