/*
 * Asks for a new name for a bookmark entry in a JFace input dialog. On OK with a changed name, it
 * stores a renamed copy through the entry's registry. While the user types, the validator blocks
 * blank, duplicate and over-long names, and the registry's result is kept for showAndGetResult.
 */
package t3.utils.saved.queries.bookmarks.edit;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.Folder;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.resources.QueryMetadata;
import t3.utils.saved.queries.bookmarks.QueryPermissions;
import t3.utils.saved.queries.bookmarks.SaveResult;

public class RenameDialog extends InputDialog {

    final BookmarkEntry item;
    final QueryMetadata original;
    final Shell parentShell;
    final String type;
    SaveResult renameResult = SaveResult.BOOKMARK_NOT_SAVED;

    public RenameDialog(Shell parentShell, BookmarkEntry item) {
        super(parentShell,
                String.format("Rename %s", describeType(item)),
                String.format("Type the new name for the %s:", describeType(item)),
                item.getName(),
                createValidator(item));
        this.parentShell = parentShell;
        this.item = item;
        original = item.getQueryMetadata();
        type = describeType(item);
    }

    private static IInputValidator createValidator(BookmarkEntry item) {
        // JFace treats a null return as valid input. Checks run on the trimmed text in this order:
        // blank, then a same-named item with a different id under the same parent, then more than
        // 125 characters. Example: renaming "Q1" to " Q1 " trims to the current name and skips the
        // duplicate lookup.
        return input -> {
            String validation = null;
            String newName = input.trim();
            if (newName.isEmpty()) {
                validation = String.format("Given %s name is empty, please enter a non-blank name.", describeType(item));
            } else if (!Objects.equals(item.getName(), newName) && Optional.ofNullable(item.getRegistry().findItemByName(newName, item.getParentId()))
                    .filter(found -> !found.getId().equals(item.getId())).isPresent()) {
                validation = duplicateNameMessage(item);
            } else if (newName.length() > 125) {
                validation = QueryPermissions.nameTooLongMessage(describeType(item));
            }
            return validation;
        };
    }

    private static String duplicateNameMessage(BookmarkEntry item) {
        return String.format("Given %s name already exists.", describeType(item));
    }

    private static String describeType(BookmarkEntry item) {
        // Anything that isn't a Folder is described as a query.
        return item instanceof Folder ? "folder" : "query";
    }

    @Override
    protected void okPressed() {

        String newName = getValue();

        // A null value, or a name equal to the current one after trimming, closes the dialog
        // without touching the registry, so renameResult stays BOOKMARK_NOT_SAVED.
        if (newName == null || Objects.equals(item.getName(), newName.trim())) {
            super.okPressed();
            return;
        }

        ResourceRegistry registry = item.getRegistry();
        // The copy is given the original id explicitly, and only the trimmed name changes before
        // updateEntry compares it with the original.
        BookmarkEntry renameEntry = (BookmarkEntry) item.copy();
        renameEntry.setId(item.getId());
        renameEntry.setName(newName.trim());
        renameResult = registry.updateEntry(item, renameEntry);

        if (!renameResult.isSaved()) {
            Logger.warn("Failed to rename query " + item.getName());
        }

        // The dialog closes whether or not the rename was saved; callers read renameResult to
        // tell.
        super.okPressed();
    }

    @Override
    public boolean close() {
        boolean status = super.close();
        return status;
    }

    public SaveResult showAndGetResult() {
        super.open();
        return renameResult;
    }
}
