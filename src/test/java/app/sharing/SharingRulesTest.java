/*
 * Exercises the team sharing rules against a sharing service started once for the class. The tests
 * cover resolving name clashes in ConflictResolutionDialog, choosing resources for a shared
 * folder, and answering folder invitations. Before each test the home folder moves to a temp
 * directory, the sharing URL setting points at the service, and three accounts sign in in turn,
 * leaving the last one current. Shared entries come from SharingApi.toSharedItem, and each dialog
 * is answered by a callback registered before it opens.
 */
package app.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static t3.eldanex.gui.ShellDriver.find;
import static t3.eldanex.gui.ShellDriver.press;
import static t3.eldanex.gui.ShellDriver.whenShown;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.sharing.folder.CopyOperation;
import app.sharing.folder.ResourceSelectionTree;
import stubs.sharing.SharingStandIn;
import t3.common.account.AccountManager;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.Folder;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.library.tree.nodes.FolderItem;
import t3.library.tree.nodes.QueryTreeItem;
import t3.library.tree.nodes.SavedQueryItem;
import t3.sharing.ShareContext;
import t3.sharing.ui.tree.SharedEntry;
import t3.team.EmailAddress;
import t3.team.ResourceMapping;
import t3.team.ShareTarget;
import t3.team.SharedFolderInvitation;
import t3.team.api.SharingApi;
import t3.team.sharing.InvitationService;
import t3.team.sharing.folder.wizard.FolderCreator;
import t3.utils.settings.AppSettings;

class SharingRulesTest {
    /**
     * Shared by all tests: started before the first and closed after the last.
     */
    private static SharingStandIn standIn;
    /**
     * Parent of the existing entries in the conflict tests; it has no parent itself.
     */
    private final SharedEntry folder = entry(new Folder("Reports", Instant.now()), null);
    private final Shell shell = new Shell(Display.getDefault());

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
        System.setProperty("user.home", home.toString());
        AppSettings.getInstance().setValue(SharingApi.URL_SETTING, standIn.getUrl());
        // Signing in three accounts in a row leaves the last one signed in; later steps switch
        // accounts by signing in again.
        AccountManager.INSTANCE.signIn("carol@team.test", "Carol");
        AccountManager.INSTANCE.signIn("bob@team.test", "Bob");
        AccountManager.INSTANCE.signIn("alice@team.test", "Alice");
    }

    @AfterEach
    void closeShell() {
        // A new Shell is made per test instance, so each one is disposed here.
        shell.dispose();
    }

    @Test
    void overwritingAllOverwritesAResourceOnceAndCopiesTheRestUnderANameFreeAmongItsKind() {
        // The folder holds a query named Report and a script named Report (1). Both incoming
        // queries clash with that Report, but overwriting applies once, to the first. The second
        // becomes a copy named Report (1), because the script's name does not count among queries.
        SharedEntry report = entry(query("Report"), folder);
        entry(named(new ScriptQueryType("", Instant.now()), "Report (1)"), folder);
        SharedEntry first = entry(query("Report"), null);
        SharedEntry second = entry(query("Report"), null);
        ConflictResolutionDialog dialog = resolve(List.of(report, report), List.of(first, second), new ArrayList<>(), Window.OK,
                shell -> press(shell, "Overwrite them"));
        // Overwrite ids map incoming uuid strings to existing ones, while copy names are keyed by
        // UUID.
        assertEquals(Map.of(first.getUuid(), report.getUuid()), dialog.getOverwriteIds());
        assertEquals(Map.of(UUID.fromString(second.getUuid()), "Report (1)"), dialog.getCopyNames());
    }

    @Test
    void choicesPerResourceDropTheOnesKeptAndKeepingAllDropsEveryConflict() {
        SharedEntry report = entry(query("Report"), folder);
        SharedEntry sales = entry(query("Sales"), folder);
        // Sales (1) is already taken in the folder, so a copy of Sales must be named Sales (2).
        entry(query("Sales (1)"), folder);
        SharedEntry mineReport = entry(query("Report"), null);
        SharedEntry mineSales = entry(query("Sales"), null);
        UUID mineSalesId = UUID.fromString(mineSales.getUuid());
        // Must be mutable, since the dialog removes from it the ids whose conflicts are kept.
        List<UUID> ids = new ArrayList<>(List.of(UUID.fromString(mineReport.getUuid()), mineSalesId));
        ConflictResolutionDialog dialog = resolve(List.of(report, sales), List.of(mineReport, mineSales), ids, Window.OK, shell -> {
            press(shell, "Let me choose");
            // Writes the choice straight into the panel's resolutions map, keyed by the existing
            // entry's uuid; Report keeps its default choice.
            find(shell, ConflictResolutionPanel.class).resolutions.put(sales.getUuid(), ConflictAction.SAVE_AS_COPIES);
        });
        // The kept Report conflict drops its id; only the Sales id, saved as a copy, remains.
        assertEquals(List.of(mineSalesId), ids);
        assertEquals(Map.of(mineSalesId, "Sales (2)"), dialog.getCopyNames());

        // Runs again on the shrunk list; Keep for all empties it and yields no overwrites or
        // copies.
        dialog = resolve(List.of(report, sales), List.of(mineReport, mineSales), ids, Window.OK, shell -> press(shell, "Keep"));
        assertTrue(ids.isEmpty() && dialog.getOverwriteIds().isEmpty() && dialog.getCopyNames().isEmpty());
    }

    @Test
    void aSharedFolderTakesTheCheckedQueriesNotFoldersAndACopyLeavesTheOriginal() throws Exception {
        // The random suffix keeps the name unique, so the tree lookup by name below finds this
        // folder.
        Folder work = named(new Folder(null, Instant.now()), "Work " + UUID.randomUUID());
        work.setParentId(ResourceRegistry.currentRootId());
        ResourceRegistry.moveItem(work, false);
        BookmarkEntry moved = saved("Moved", work.getId());
        BookmarkEntry copied = saved("Copied", work.getId());
        shell.open();
        ResourceSelectionTree tree = new ResourceSelectionTree(shell, t3.resources.TreeItem.BOOKMARK);
        Tree widget = find(shell, Tree.class);
        TreeItem workItem = Arrays.stream(widget.getItems()).filter(item -> item.getText().equals(work.getName())).findFirst().orElseThrow();
        // setChecked fires no event, so a Selection event with detail CHECK is sent by hand for
        // the tree's listener.
        workItem.setChecked(true);
        Event click = new Event();
        click.detail = SWT.CHECK;
        click.item = workItem;
        widget.notifyListeners(SWT.Selection, click);
        Map<QueryTreeItem, CopyOperation> chosen = chosenIn(tree, work);
        // Both queries are chosen and the folder itself is not; each query defaults to
        // DO_NOT_COPY.
        assertEquals(Set.of(moved.getId(), copied.getId()), chosen.keySet().stream().map(item -> item.getEntry().getId()).collect(Collectors.toSet()));
        assertTrue(chosen.values().stream().allMatch(CopyOperation.DO_NOT_COPY::equals));
        // Pressing toolbar item 1 leaves nothing under the folder checked.
        find(shell, ToolBar.class).getItem(1).notifyListeners(SWT.Selection, new Event());
        assertTrue(chosenIn(tree, work).isEmpty());
        // with no connections saved yet, the connections to choose from are none
        assertTrue(new ResourceSelectionTree(shell, t3.resources.TreeItem.MONGODB_CONNECTION).getCheckedCopyOperations().isEmpty());

        // Any failure reported through the callback fails the test.
        ShareTarget target = SharingApi.createFolder("Shared " + UUID.randomUUID(), e -> fail(e)).resources;
        // Moved is not copied and Copied is copied; the folder is marked COPY as well, to show
        // folders are not taken.
        ResourceMapping.applyMapping(Map.of(new SavedQueryItem(null, moved), CopyOperation.DO_NOT_COPY, new SavedQueryItem(null, copied),
                CopyOperation.COPY, new FolderItem(null, work), CopyOperation.COPY), target);
        assertTrue(FolderCreator.addResources(target, List.of(), e -> fail(e), shell));
        // The copied query stays under work, while the moved one now names the shared folder as
        // its source. Only the two queries appear in the share.
        assertEquals(work.getId(), ResourceRegistry.findItemById(copied.getId()).getParentId());
        assertEquals(target.getId().toHexString(), ResourceRegistry.findItemById(moved.getId()).getQueryMetadata().getSourceId());
        assertEquals(Set.of("Moved", "Copied"), SharingApi.getFolders().get(target).stream().map(ShareContext::getName).collect(Collectors.toSet()));
    }

    @Test
    void anInvitationIsAnsweredOnceAndOnlyAcceptingJoinsTheFolder() throws Exception {
        ShareTarget target = SharingApi.createFolder("Invited " + UUID.randomUUID(), e -> fail(e)).resources;
        // The first address is upper case, yet the lower-case account finds its invitation below.
        SharingApi.invite(target, List.of(new EmailAddress("BOB@team.test"), new EmailAddress("carol@team.test")));

        AccountManager.INSTANCE.signIn("bob@team.test", "Bob");
        SharedFolderInvitation toBob = pendingFor(target);
        assertTrue(InvitationService.INSTANCE.acceptSharedFolderInvitation(toBob));
        // Declining after accepting returns false: an invitation is answered once.
        assertFalse(InvitationService.INSTANCE.declineSharedFolderInvitation(toBob));
        assertTrue(SharingApi.getFolders().containsKey(target));
        // An answered invitation is no longer listed.
        assertEquals(null, pendingFor(target));

        AccountManager.INSTANCE.signIn("carol@team.test", "Carol");
        SharedFolderInvitation toCarol = pendingFor(target);
        assertTrue(InvitationService.INSTANCE.declineSharedFolderInvitation(toCarol));
        assertFalse(InvitationService.INSTANCE.acceptSharedFolderInvitation(toCarol));
        // Declining leaves the folder out of the current account's folders.
        assertFalse(SharingApi.getFolders().containsKey(target));
    }

    private static Map<QueryTreeItem, CopyOperation> chosenIn(ResourceSelectionTree tree, Folder folder) {
        Map<QueryTreeItem, CopyOperation> chosen = new HashMap<>(tree.getCheckedCopyOperations());
        // Keeps only checked queries whose parent is the given folder. Removal works on a fresh
        // HashMap, so the map the tree returned is unchanged.
        chosen.keySet().removeIf(item -> !folder.getId().equals(item.getEntry().getParentId()));
        return chosen;
    }

    private static SharedFolderInvitation pendingFor(ShareTarget target) {
        // The first listed invitation whose folder id equals the target's hex id, or null when
        // none is listed.
        return InvitationService.INSTANCE.getTeamSharingFolderInvitations().stream()
                .filter(invitation -> invitation.getFolderId().equals(target.getId().toHexString())).findFirst().orElse(null);
    }

    private ConflictResolutionDialog resolve(List<SharedEntry> existing, List<SharedEntry> incoming, List<UUID> ids, int expected,
            Consumer<Shell> choice) {
        List<Pair<SharedEntry, SharedEntry>> conflicts = new ArrayList<>();
        // Pairs existing and incoming entries by index; incoming must be at least as long as
        // existing.
        for (int i = 0; i < existing.size(); i++) {
            conflicts.add(Pair.create(existing.get(i), incoming.get(i)));
        }
        ConflictResolutionDialog dialog = new ConflictResolutionDialog(shell, ids, conflicts);
        // Registered before open, because open blocks until the dialog closes; the callback makes
        // the choice and then presses OK.
        whenShown("Resolve copy conflicts", dialogShell -> {
            choice.accept(dialogShell);
            press(dialogShell, "OK");
        });
        // expected is the dialog's return code, Window.OK in every call here.
        assertEquals(expected, dialog.open());
        return dialog;
    }

    private static AggregationQueryType query(String name) {
        return named(new AggregationQueryType("[]", Instant.now()), name);
    }

    private static <T extends BookmarkEntry> T named(T entry, String name) {
        entry.setName(name);
        return entry;
    }

    private static BookmarkEntry saved(String name, UUID parent) {
        AggregationQueryType query = query(name);
        query.setParentId(parent);
        // Stores the query so it can later be found by id through ResourceRegistry.findItemById.
        ResourceRegistry.moveItem(query, false);
        return query;
    }

    private static SharedEntry entry(BookmarkEntry entry, SharedEntry parent) {
        // Wraps the bookmark as a shared item and builds its entry under parent, which is null for
        // a top-level entry.
        return SharingApi.toSharedItem(entry).createEntry(parent);
    }
}
