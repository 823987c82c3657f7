/*
 * Drives RenameDialog and EditQueryDialog without blocking, on the default SWT display, against
 * ResourceRegistry, with user.home pointed at a JUnit temporary directory in each test. The
 * helpers create a fresh folder under the current root, save a bookmark into that folder through
 * moveItem, and find widgets of a given type by walking the control tree depth-first. The first
 * test checks when the OK button is enabled for a new name and that confirming saves the trimmed
 * name. The second checks that an edit is stored under the same id and that a pipeline that does
 * not parse is refused, leaving the stored entry as it was.
 */
package t3.utils.saved.queries.bookmarks.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.button;
import static t3.eldanex.gui.ShellDriver.whenOpen;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.Folder;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.eldanex.gui.script.ScriptQueryType;

class RenameAndEditDialogTest {

    @Test
    void aNewNameMustBeFreeInItsFolderNotBlankAndShortAndAChangeOfCaseIsARename(@TempDir Path home) {
        // user.home is set before the registry or any dialog is touched, so anything written
        // relative to the home directory lands in the temporary directory.
        System.setProperty("user.home", home.toString());
        // A random folder name keeps this test's folder apart from any other folder.
        UUID folderId = folder();
        save(new ScriptQueryType("db.a.find()", Instant.now()), "Alpha", folderId);
        BookmarkEntry beta = save(new ScriptQueryType("db.b.find()", Instant.now()), "Beta", folderId);
        Shell shell = new Shell(Display.getDefault());
        try {
            RenameDialog dialog = new RenameDialog(shell, beta);
            // With blocking off, open returns at once, and the test can then drive the widgets on
            // this same thread.
            dialog.setBlockOnOpen(false);
            dialog.open();
            Text text = find(dialog.getShell(), Text.class).get(0);
            Button ok = button(dialog.getShell(), "OK");
            // "alpha" differs from its sibling "Alpha" only in case and is refused, so the name
            // check ignores case.
            text.setText("alpha");
            assertFalse(ok.isEnabled());
            // "BETA" is the entry's own name in another case, and it is allowed as a rename.
            text.setText("BETA");
            assertTrue(ok.isEnabled());
            text.setText("   ");
            assertFalse(ok.isEnabled());
            // A name of 126 characters is already too long.
            text.setText("x".repeat(126));
            assertFalse(ok.isEnabled());
            text.setText(" Gamma ");
            // Sending a Selection event to OK acts as a click, so the dialog's own listener runs.
            ok.notifyListeners(SWT.Selection, new Event());
            assertTrue(dialog.renameResult.isSaved());
            BookmarkEntry renamed = ResourceRegistry.findItemById(beta.getId());
            assertEquals("Gamma", renamed.getName());
            // Renaming leaves the query text, which toString returns, unchanged.
            assertEquals("db.b.find()", renamed.toString());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void anEditIsSavedUnderTheSameIdAndAPipelineThatDoesNotParseIsNot(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        BookmarkEntry query = save(new AggregationQueryType("[]", Instant.now()), "Pipeline", folder());
        Shell shell = new Shell(Display.getDefault());
        try {
            EditQueryDialog dialog = edit(shell, query, "Renamed", "[{\"$match\": {\"qty\": 1}}]");
            // The saved result only shows up once pending UI events are dispatched, so the loop
            // pumps the display until it appears.
            while (!dialog.getResult().isSaved()) {
                Display.getDefault().readAndDispatch();
            }
            BookmarkEntry edited = ResourceRegistry.findItemById(query.getId());
            assertEquals("Renamed", edited.getName());
            assertEquals("[{\"$match\": {\"qty\": 1}}]", edited.toString());

            // The closer for the "Invalid Query Input" shell is registered before the edit,
            // because the check runs inside okPressed.
            whenOpen(open -> open.getText().equals("Invalid Query Input"), Shell::close);
            // "$nope" is not a pipeline stage, so this text does not parse.
            EditQueryDialog invalid = edit(shell, edited, "Renamed again", "[{\"$nope\": 1}]");
            assertFalse(invalid.getResult().isSaved());
            // The stored name is still the one from the first edit, so nothing from the refused
            // edit was saved.
            assertEquals("Renamed", ResourceRegistry.findItemById(query.getId()).getName());
            // A refused OK leaves the dialog open, so the test closes it here.
            invalid.close();
        } finally {
            shell.dispose();
        }
    }

    /**
     * The helper fills the first Text with the name and the first StyledText with the query text,
     * then calls okPressed directly instead of clicking OK.
     */
    private static EditQueryDialog edit(Shell shell, BookmarkEntry query, String name, String text) {
        EditQueryDialog dialog = new EditQueryDialog(shell, query);
        dialog.setBlockOnOpen(false);
        dialog.open();
        find(dialog.getShell(), Text.class).get(0).setText(name);
        find(dialog.getShell(), StyledText.class).get(0).setText(text);
        dialog.okPressed();
        return dialog;
    }

    /**
     * The new folder is registered under the current root through moveItem, and its id is returned
     * for the bookmarks saved into it.
     */
    private static UUID folder() {
        Folder folder = new Folder("Folder " + UUID.randomUUID(), Instant.now());
        folder.setParentId(ResourceRegistry.currentRootId());
        ResourceRegistry.moveItem(folder, false);
        return folder.getId();
    }

    private static BookmarkEntry save(BookmarkEntry query, String name, UUID folderId) {
        query.setName(name);
        query.setParentId(folderId);
        // moveItem returns whether the entry was stored, and every save here is expected to
        // succeed.
        assertTrue(ResourceRegistry.moveItem(query, false));
        return query;
    }

    /**
     * The search is depth-first in child order, and it does not look inside a control that already
     * matched.
     */
    private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }
}
