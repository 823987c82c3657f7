/*
 * Drives team sharing through the GUI against a SharingStandIn service that is started once for
 * the whole class and shared by every test. Before each test, user.home is moved to a fresh temp
 * directory and Bob, then Alice, are signed in, so each test begins acting as Alice. Switching
 * accounts with signIn polls the sharing events, which is how requests and acceptances reach the
 * other side as popup notices. Dialog handlers are registered with whenShown before the action
 * that opens the dialog. notice() pumps the SWT event loop until the expected notice appears, so
 * it must run after the step that raises it.
 */
package t3.eldanex.gui.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static t3.eldanex.gui.ShellDriver.find;
import static t3.eldanex.gui.ShellDriver.findAll;
import static t3.eldanex.gui.ShellDriver.press;
import static t3.eldanex.gui.ShellDriver.whenShown;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.sharing.ShareController;
import app.sharing.folder.PendingInvitationsPage;
import stubs.sharing.SharingStandIn;
import t3.common.account.AccountManager;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.library.tree.nodes.SavedQueryItem;
import t3.sharing.ShareContext;
import t3.team.ShareTarget;
import t3.team.api.SharingApi;
import t3.utils.FeatureGuard;
import t3.utils.settings.AppSettings;

/**
 * Team sharing from the saved-queries pane, between two accounts of the sharing stand-in; one home
 * stands for both machines, so the saved queries of both are in one tree.
 */
class TeamSharingTest {
    /**
     * One service for all tests, so names that must not clash between tests carry a random UUID.
     */
    private static SharingStandIn standIn;

    @BeforeAll
    static void startService() throws Exception {
        standIn = SharingStandIn.start(0, Duration.ofDays(1));
    }

    @AfterAll
    static void stopService() {
        standIn.close();
    }

    @BeforeEach
    void signIn(@TempDir Path home) {
        // Each test gets its own temp home, while the sharing service and its accounts stay the
        // same across tests.
        System.setProperty("user.home", home.toString());
        // Sends every SharingApi call to the service started above.
        AppSettings.getInstance().setValue(SharingApi.URL_SETTING, standIn.getUrl());
        // Bob first and Alice last, so Alice is the signed-in account when each test body starts.
        signIn("bob@team.test", "Bob");
        signIn("alice@team.test", "Alice");
    }

    @Test
    void quickShareIsRefusedWithoutLicenceAndBehindItBobAcceptsAndAliceIsTold() {
        // The random suffix keeps this query apart from queries left on the shared service by
        // other tests.
        BookmarkEntry query = saved("Top sellers " + UUID.randomUUID());
        MainWindowRun.run(gui -> {
            QueryPanel panel = QueryPanel.open();
            // Registered before the panel action, so the licence dialog is closed as soon as it
            // shows.
            whenShown(FeatureGuard.getName(), Shell::close);
            // The callback must not be reached: the licence check has to stop team sharing before
            // any controller is handed over.
            panel.teamSharing(controller -> fail("team sharing needs a licence"));

            // behind the check: Alice shares the selected query with Bob, named twice
            panel.controller.viewer.expandAll();
            // expandAll first, because a JFace tree viewer only creates items for expanded nodes
            // and the selection needs the saved query's node.
            panel.controller.viewer.setSelection(new StructuredSelection(new SavedQueryItem(panel.controller.getRoot(), query)));
            // Collects the recipient field's line count from inside the dialog handler, where it
            // cannot be asserted directly.
            List<Integer> lines = new ArrayList<>();
            whenShown("Quick Share Saved query", shell -> {
                Text text = find(shell, Text.class);
                // The same address twice, differing only in case and split over two lines.
                text.setText("bob@team.test,\nBOB@team.test");
                lines.add(text.getLineCount());
                press(shell, "OK");
            });
            panel.quickShare(ShareController.getInstance());
            // Exactly one entry shows the dialog opened once, and the value 2 shows the field kept
            // both lines.
            assertEquals(List.of(2), lines);

            // Bob is told, reviews it and accepts; it is saved among his queries
            signIn("bob@team.test", "Bob");
            // Registered before the notice's link is followed, since following it opens this
            // review dialog.
            whenShown("Receive Quick Share", shell -> press(shell, "Accept"));
            notice("Alice would like to share \"" + query.getName() + "\" with you.", true);
            // Both accounts share one home and so one tree, so the accepted copy sits beside
            // Alice's query and takes the name with " (1)" added.
            BookmarkEntry received = ResourceRegistry.archiveRoot.findItemByName(query.getName() + " (1)", ResourceRegistry.currentRootId());
            // Equal toString values mean the received copy has the same content as the shared
            // query.
            assertEquals(query.toString(), received.toString());
            // Once accepted, the request is no longer listed as a pending quick share.
            assertTrue(SharingApi.getQuickShares().isEmpty());

            signIn("alice@team.test", "Alice");
            // Signing Alice back in polls the acceptance; this notice has no link to follow, so it
            // is only closed.
            notice("Bob accepted the Quick Share request for the resource \"" + query.getName() + "\".", false);
        });
    }

    @Test
    void aliceMakesASharedFolderWithAQueryAndBobAcceptsTheInvitation() {
        BookmarkEntry query = saved("Weekly report " + UUID.randomUUID());
        String folder = "Team " + UUID.randomUUID();
        MainWindowRun.run(gui -> {
            QueryPanel panel = QueryPanel.open();
            // The wizard handler fills page one, moves to page two and creates the folder in one
            // pass.
            whenShown("Create new shared folder", shell -> {
                // Only editable text fields are kept, so index 0 is the folder name and index 1
                // the invitee, with read-only fields left out.
                Text[] texts = Arrays.stream(findAll(shell, Text.class)).filter(Text::getEditable).toArray(Text[]::new);
                texts[0].setText(folder);
                texts[1].setText("bob@team.test");
                press(shell, "Next >");
                for (TreeItem item : find(shell, Tree.class).getItems()) {
                    // Checks only the query under test and clears every other item, so just that
                    // one query goes into the folder.
                    item.setChecked(item.getText().equals(query.getName()));
                }
                press(shell, "Create");
            });
            // Opens the wizard the handler above waits for; the call returns after the wizard has
            // been driven through.
            ShareController.getInstance().createSharedFolder(GuiController.getShell());

            // the query moved into the folder, which Alice owns and may change
            assertEquals(null, ResourceRegistry.archiveRoot.findItemByName(query.getName(), ResourceRegistry.currentRootId()));
            // Finds the new folder among the shared roots by its random name; orElseThrow fails
            // the test if it was not created.
            UUID root = ResourceRegistry.sharedRoots().stream().filter(f -> f.getName().equals(folder)).findFirst().orElseThrow().getId();
            BookmarkEntry shared = ResourceRegistry.archiveRoot.findItemByName(query.getName(), root);
            assertEquals("Alice", shared.getQueryMetadata().getOwner().getDisplayName());
            assertTrue(shared.getQueryMetadata().isWritable());
            // The query's parent id must match the folder's object id in hex form, which ties the
            // two together on the service.
            assertEquals(ResourceRegistry.findItemById(root).getQueryMetadata().getObjectId().toHexString(),
                    shared.getQueryMetadata().getParentFolderId());
            panel.controller.viewer.expandAll();
            // The folder appears under the pane's first top-level item.
            assertTrue(Arrays.stream(panel.controller.viewer.getTree().getItem(0).getItems()).anyMatch(item -> item.getText().equals(folder)));

            // Bob is invited, reviews the invitations and accepts
            signIn("bob@team.test", "Bob");
            whenShown("Folder Invitations", shell -> {
                PendingInvitationsPage page = find(shell, PendingInvitationsPage.class);
                // Editing column 1 of the first invitation acts on it; the list is empty
                // afterwards, which the next line checks.
                page.getViewer().editElement(page.getViewer().getTree().getItem(0).getData(), 1);
                assertEquals(0, page.getViewer().getTree().getItemCount());
                press(shell, "Close");
            });
            // Following the notice's link opens the Folder Invitations dialog handled above.
            notice("Alice invited you to the shared folder \"" + folder + "\".", true);
            // The folder is now among Bob's shared folders.
            assertTrue(folders().keySet().stream().anyMatch(f -> f.getName().equals(folder)));

            signIn("alice@team.test", "Alice");
            // Alice is told of the acceptance after the poll that comes with her sign-in.
            notice("Bob accepted the folder invitation to the shared folder \"" + folder + "\".", false);
        });
    }

    @Test
    void aQueryCopiedOverOneOfTheSameNameInASharedFolderIsKeptOrOverwrittenAsChosen() throws Exception {
        BookmarkEntry mine = saved("Stock " + UUID.randomUUID());
        BookmarkEntry other = saved("Orders " + UUID.randomUUID());
        // The folder is made directly through the API, with any error failing the test, so only
        // the copy runs through the GUI.
        ShareTarget folder = SharingApi.createFolder("Stores " + UUID.randomUUID(), e -> fail(e)).resources;
        // A query in the folder named like mine, so copying mine conflicts while copying other
        // does not.
        AggregationQueryType theirs = new AggregationQueryType("[{\"$limit\": 1}]", Instant.now());
        theirs.setName(mine.getName());
        SharingApi.addResources(folder, List.of(SharingApi.toSharedItem(theirs)));
        MainWindowRun.run(gui -> {
            // keeping theirs copies only the query without a conflict
            whenShown("Resolve copy conflict", shell -> {
                // Keep, then OK: the existing query stays and the conflicting copy is skipped.
                press(shell, "Keep");
                press(shell, "OK");
            });
            assertTrue(ShareController.getInstance().copyToFolder(GuiController.getShell(), folder, List.of(mine, other)));
            // Both names are listed, with mine first: the kept query of that name, then the newly
            // copied one.
            assertEquals(List.of(mine.getName(), other.getName()), folders().get(folder).stream().map(ShareContext::getName).toList());
            // The entry named like mine still holds theirs, so Keep left the folder's version in
            // place.
            assertEquals(theirs.toString(), folders().get(folder).get(0).getResolution().getContent());

            whenShown("Resolve copy conflict", shell -> {
                // Overwrite, then OK: this time the copy replaces the folder's query of the same
                // name.
                press(shell, "Overwrite");
                press(shell, "OK");
            });
            assertTrue(ShareController.getInstance().copyToFolder(GuiController.getShell(), folder, List.of(mine)));
            var resources = folders().get(folder);
            // Still two entries: overwriting replaces the entry and adds none.
            assertEquals(2, resources.size());
            assertEquals(mine.toString(), resources.get(0).getResolution().getContent());
            // The replaced entry's version went from 1 to 2.
            assertEquals(2, resources.get(0).getVersion());
        });
    }

    /**
     * Builds a query under the current root and registers it with moveItem; the same object is
     * returned, so tests can compare names and toString against it.
     */
    private static BookmarkEntry saved(String name) {
        AggregationQueryType query = new AggregationQueryType("[{\"$match\": {\"n\": 1}}]", Instant.now());
        query.setName(name);
        query.setParentId(ResourceRegistry.currentRootId());
        ResourceRegistry.moveItem(query, false);
        return query;
    }

    /**
     * Switches account and polls at once, so notices for the new account appear straight away; a
     * failed poll becomes a test failure.
     */
    private static void signIn(String email, String name) {
        AccountManager.INSTANCE.signIn(email, name);
        try {
            ShareController.getInstance().pollEvents();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * fail returns the generic type, so the catch branch meets the Map return type without a dummy
     * value.
     */
    private static Map<ShareTarget, List<ShareContext>> folders() {
        try {
            return SharingApi.getFolders();
        } catch (Exception e) {
            return fail(e);
        }
    }

    /**
     * Waits for the popup notice that shows the text, follows its link when asked, and closes it.
     */
    private static void notice(String text, boolean followLink) {
        // Gives the notice at most five seconds to show before the test fails.
        long end = System.currentTimeMillis() + 5000;
        Display display = Display.getDefault();
        while (System.currentTimeMillis() < end) {
            for (Shell shell : display.getShells()) {
                // Skips shells that are disposed or hidden, and needs a label whose text matches
                // exactly.
                if (!shell.isDisposed() && shell.isVisible()
                        && Arrays.stream(findAll(shell, Label.class)).anyMatch(label -> label.getText().equals(text))) {
                    if (followLink) {
                        // Following the link is done by firing a Selection event on the notice's
                        // Link.
                        find(shell, Link.class).notifyListeners(SWT.Selection, new Event());
                    }
                    // Closing the notice returns at once, so only the first matching shell is
                    // handled.
                    press(shell, "OK");
                    return;
                }
            }
            // Pumps the event loop so the notice can open; when nothing is pending it sleeps until
            // the next event rather than spinning.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        fail("No notice: " + text);
    }
}
