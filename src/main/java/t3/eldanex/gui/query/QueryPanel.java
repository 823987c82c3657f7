/*
 * Builds the saved-queries tab of the main window: a button row, a search field, and a sash with
 * the EditorView tree on the left and a BookmarkPanel preview on the right. Selecting in the tree
 * shows the entry in the preview, the search field filters the tree, and the buttons and drop-down
 * menus create, edit, rename, delete and share entries through dialogs and ResourceRegistry. The
 * panel listens to every registry in REGISTRIES and reads the tree again when any of them calls
 * it, until it is disposed. open() reuses an existing tab of this kind rather than adding a
 * second.
 */
package t3.eldanex.gui.query;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.sharing.ShareController;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.Folder;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.library.tree.nodes.FolderItem;
import t3.library.tree.nodes.QueryTreeItem;
import t3.library.tree.nodes.SavedQueryItem;
import t3.resources.QueryKind;
import t3.utils.CollectionUtils;
import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.saved.queries.bookmarks.BookmarkPanel;
import t3.utils.saved.queries.bookmarks.edit.EditQueryDialog;
import t3.utils.saved.queries.bookmarks.edit.RenameDialog;
import t3.utils.sql.SqlQueryType;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The saved-queries tab: the tree of folders and saved queries with a search field, the selected
 * query beside it, and the buttons that add, edit, rename, delete and reload them and share them
 * with a team. A double click on a saved query opens it.
 */
public class QueryPanel extends Composite {
    private static final List<ResourceRegistry> REGISTRIES = List.of(ResourceRegistry.localRoot, ResourceRegistry.sharedRoot,
            ResourceRegistry.serverRoot, ResourceRegistry.archiveRoot, ResourceRegistry.cloudRoot);

    final EditorView controller;
    final ResultsFilterOwner search;
    final BookmarkPanel preview;
    /**
     * A single Runnable held in a field, because each evaluation of this::refresh makes a new
     * object and removeListener on dispose must receive the same one that was added.
     */
    private final Runnable refresher = this::refresh;

    private QueryPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().build());
        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(LayoutBuilder.create().numColumns(7).margins(0, 0, 0, 0).build());
        // The search row is created here, before the sash, so it sits between the buttons and the
        // tree in the grid, even though its field is only made once the tree exists.
        Composite searchRow = new Composite(this, SWT.NONE);
        searchRow.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        searchRow.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        controller = new EditorView(sash, this::showInPreview);
        preview = new BookmarkPanel(sash);
        // Tree and preview share the width 2 to 3, so the tree takes two fifths.
        sash.setWeights(2, 3);
        search = new ResultsFilterOwner(searchRow, controller);
        search.searchText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        controller.viewer.addFilter(new BookmarkViewerFilter(search, controller.getRoot()));
        controller.viewer.getTree().addSelectionListener(new OpenQueryListener(controller, null, null));
        controller.viewer.getTree().addMouseListener(new EditorDoubleClickListener(controller));

        addButton(buttons, "New Folder", this::newFolder);
        // No action: a click only drops down the menu of query kinds built below.
        Button newQuery = addButton(buttons, "New Query", null);
        Menu kinds = new Menu(newQuery);
        // Only these three kinds are offered, each creating a new query through newQuery.
        for (QueryKind kind : List.of(QueryKind.AGGREGATION, QueryKind.SCRIPT, QueryKind.SQL_QUERY)) {
            MenuItem item = new MenuItem(kinds, SWT.PUSH);
            item.setText(kind.getDisplayName());
            item.addListener(SWT.Selection, event -> newQuery(kind));
        }
        newQuery.addListener(SWT.Selection, event -> {
            // toDisplay(0, height) is the button's bottom-left corner in display coordinates, so
            // the menu opens just below it.
            Point below = newQuery.toDisplay(0, newQuery.getSize().y);
            kinds.setLocation(below);
            kinds.setVisible(true);
        });
        // Each click runs both edit and QuickEditListener.
        addButton(buttons, "Edit...", this::edit).addSelectionListener(new QuickEditListener(this));
        addButton(buttons, "Rename...", this::rename);
        addButton(buttons, "Delete", this::delete);
        addButton(buttons, "Refresh", this::refresh).addSelectionListener(new RefreshQueryListener(this));
        Button sharing = addButton(buttons, "Team Sharing", null);
        Menu sharingMenu = new Menu(sharing);
        addSharingItem(sharingMenu, "Quick Share...", this::quickShare);
        // The lambda's parameter is the ShareController passed by teamSharing; it shadows the
        // controller field.
        addSharingItem(sharingMenu, "Create Shared Folder...", controller -> controller.createSharedFolder(getShell()));
        addSharingItem(sharingMenu, "Copy to Shared Folder...", controller -> controller.copyToFolder(getShell(), selectedQueries()));
        addSharingItem(sharingMenu, "Folder Invitations...", controller -> controller.showInvitations(getShell()));
        sharing.addListener(SWT.Selection, event -> {
            Point below = sharing.toDisplay(0, sharing.getSize().y);
            sharingMenu.setLocation(below);
            sharingMenu.setVisible(true);
        });

        // A change reported by any of the five registries reads the tree again; the dispose
        // listener removes the same Runnable so no registry keeps calling a disposed panel.
        REGISTRIES.forEach(registry -> registry.addListener(refresher));
        addDisposeListener(event -> REGISTRIES.forEach(registry -> registry.removeListener(refresher)));
    }

    /**
     * Shows the saved-queries tab of the main window, opening it when it is not open.
     */
    public static QueryPanel open() {
        GuiController gui = GuiController.getInstance();
        // Matches on the tab's control type, so the first QueryPanel tab found is selected and
        // returned instead of opening another.
        Optional<CTabItem> open = Arrays.stream(gui.getTabFolder().getItems()).filter(item -> item.getControl() instanceof QueryPanel).findFirst();
        if (open.isPresent()) {
            gui.getTabFolder().setSelection(open.get());
            return (QueryPanel) open.get().getControl();
        }
        QueryPanel panel = new QueryPanel(gui.getTabFolder());
        gui.openTab(panel, "Saved Queries");
        return panel;
    }

    private Button addButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        // A null action leaves the button without a Selection listener, for callers that add their
        // own.
        if (action != null) {
            button.addListener(SWT.Selection, event -> action.run());
        }
        return button;
    }

    private void addSharingItem(Menu menu, String text, Consumer<ShareController> action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, event -> teamSharing(action));
    }

    /**
     * Runs the team-sharing action once the licence grants team sharing and an account is signed
     * in.
     */
    void teamSharing(Consumer<ShareController> action) {
        // The && stops at the first refusal: the sharing controller is started only when the
        // feature check passes, and the action runs only when start returns true.
        if (FeatureGuard.isFeatureAvailable(getShell(), Feature.TEAM_SHARING) && ShareController.getInstance().start(getShell())) {
            action.accept(ShareController.getInstance());
        }
    }

    void quickShare(ShareController sharing) {
        // Placeholders are excluded as well as folders; anything else shows a hint instead of
        // sharing.
        if (controller.getSelection().getFirstElement() instanceof SavedQueryItem item && !item.isPlaceholder()) {
            sharing.quickShare(getShell(), item);
        } else {
            MessageDialogs.showInfo(getShell(), "Quick Share", "Select the saved query to share.");
        }
    }

    /**
     * The selected saved queries, without folders.
     */
    private List<BookmarkEntry> selectedQueries() {
        // Folders and nodes without an entry are dropped; with nothing selected the list is empty.
        return ((List<?>) controller.getSelectedItems()).stream().map(item -> ((QueryTreeItem) item).getEntry())
                .filter(entry -> entry != null && !entry.isFolder()).toList();
    }

    private void showInPreview(BookmarkEntry entry) {
        preview.show(entry);
    }

    /**
     * Reads the tree again and shows the selected entry as saved now.
     */
    void refresh() {
        // Does nothing once the panel is disposed.
        if (!isDisposed()) {
            controller.viewer.refresh();
            // The selection can outlast the refresh while its entry has changed, so the preview is
            // filled again from the current selection.
            controller.showEntry(controller.selectedEntry());
        }
    }

    /**
     * The selected folder, the folder of the selected query, or the root.
     */
    private Folder selectedFolder() {
        Object selected = controller.getSelection().getFirstElement();
        if (selected instanceof SavedQueryItem) {
            // A selected query stands for its parent node, so new items go beside it.
            selected = ((SavedQueryItem) selected).getParent();
        }
        // With nothing selected, or a parent that is not a FolderItem, the registry's current root
        // is used.
        return selected instanceof FolderItem ? ((FolderItem) selected).getFolder() : ResourceRegistry.currentRoot();
    }

    /**
     * The name not yet taken by an entry of the registry in the folder.
     */
    private static String freeName(ResourceRegistry registry, UUID folderId, String wanted) {
        // uniqueName compares against the names of all entries directly under folderId in that
        // registry.
        return CollectionUtils.uniqueName(wanted, registry.childItems(folderId).stream().map(BookmarkEntry::getName).toList());
    }

    void newFolder() {
        Folder parent = selectedFolder();
        // The name is checked against the local registry's children of the parent folder.
        Folder folder = new Folder(freeName(ResourceRegistry.localRoot, parent.getId(), "New Folder"), Instant.now());
        folder.setParentId(parent.getId());
        // The rename dialog opens only when moveItem returns true, so a failed add shows nothing.
        if (ResourceRegistry.moveItem(folder, false)) {
            new RenameDialog(getShell(), folder).showAndGetResult();
        }
    }

    void newQuery(QueryKind kind) {
        Folder parent = selectedFolder();
        BookmarkEntry query = switch (kind) {
            // Aggregations start with the text "[]", an empty JSON array; scripts and SQL queries
            // start with empty text.
            case AGGREGATION -> new AggregationQueryType("[]", Instant.now());
            case SCRIPT -> new ScriptQueryType("", Instant.now());
            // default covers SQL_QUERY and any other kind, which all become SQL queries.
            default -> new SqlQueryType("", Instant.now());
        };
        // The name is made free within the new query's own registry, for example "New Script" when
        // no sibling holds it.
        query.setName(freeName(query.getRegistry(), parent.getId(), "New " + kind.getDisplayName()));
        query.setParentId(parent.getId());
        if (ResourceRegistry.moveItem(query, false)) {
            new EditQueryDialog(getShell(), query).showAndGetResult();
        }
    }

    void edit() {
        BookmarkEntry entry = controller.selectedEntry();
        if (entry != null && !entry.isFolder()) {
            new EditQueryDialog(getShell(), entry).showAndGetResult();
        } else {
            // A folder, or no selection, falls to rename, which itself ignores no selection and
            // the root.
            rename();
        }
    }

    void rename() {
        BookmarkEntry entry = controller.selectedEntry();
        // The current root cannot be renamed.
        if (entry != null && !entry.getId().equals(ResourceRegistry.currentRootId())) {
            new RenameDialog(getShell(), entry).showAndGetResult();
        }
    }

    /**
     * Deletes the selected queries and folders, with all that lies in the folders, once confirmed.
     */
    void delete() {
        // The current root and nodes without an entry are left out; folders are kept.
        List<BookmarkEntry> entries = ((List<?>) controller.getSelectedItems()).stream().map(item -> ((QueryTreeItem) item).getEntry())
                .filter(entry -> entry != null && !entry.getId().equals(ResourceRegistry.currentRootId())).toList();
        if (entries.isEmpty()) {
            return;
        }
        // One entry is named in quotes, for example "Reports"; three entries read "3 items".
        String what = entries.size() == 1 ? "\"" + entries.get(0).getName() + "\"" : entries.size() + " items";
        if (MessageDialogs.confirm(getShell(), "Delete", "Delete " + what + "? Folders are deleted with all they hold.", "Delete")) {
            // After confirmation the query metadata of every chosen entry is passed to
            // ResourceRegistry.syncResources in one call.
            ResourceRegistry.syncResources(entries.stream().map(BookmarkEntry::getQueryMetadata).toList());
        }
    }
}
