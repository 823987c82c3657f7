/*
 * Tests the saved-queries panel and the query editor tab end to end. The test registers a folder
 * under the current root and an aggregation query inside it through ResourceRegistry, then opens
 * the panel from the File menu. It checks the tree and preview, the licence refusing a
 * double-click, opening through QueryOpenDialog, editing with the unsaved marker and saving,
 * search filtering, Edit... and Refresh on the root, and that deleting the opened query leaves its
 * tab with nothing to save. The folder name carries a random UUID so it cannot collide with other
 * entries, and find looks for a tree item by entry id.
 */
package t3.eldanex.gui.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.choose;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.whenShown;

import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.Folder;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.library.tree.nodes.QueryTreeItem;
import t3.utils.FeatureGuard;
import t3.utils.usage.bookmark.model.OpenMode;

class QueryPanelTest {

    @Test
    void savedQueriesFromTheFileMenuRefuseOpeningWithoutLicenceAndBehindItAnOpenedQueryIsEditedAndSaved(@TempDir Path home) {
        // The home directory points at the temporary directory before the registry is first used
        // by this test.
        System.setProperty("user.home", home.toString());
        Folder work = new Folder("Work " + UUID.randomUUID(), Instant.now());
        work.setParentId(ResourceRegistry.currentRootId());
        // The folder is registered before the query, because the query names the folder's id as
        // its parent.
        ResourceRegistry.moveItem(work, false);
        AggregationQueryType top = new AggregationQueryType("[{\"$limit\": 5}]", Instant.now());
        top.setName("Top sellers");
        top.setParentId(work.getId());
        ResourceRegistry.moveItem(top, false);

        MainWindowRun.run(controller -> {
            choose(GuiController.getShell().getMenuBar(), "&File", "Saved &Queries");
            QueryPanel panel = (QueryPanel) controller.getTabFolder().getSelection().getControl();
            Tree tree = panel.controller.viewer.getTree();
            // Expanding everything makes the nested query's item exist before find walks the tree.
            panel.controller.viewer.expandAll();
            TreeItem topItem = find(tree.getItems(), top.getId());
            panel.controller.viewer.setSelection(new StructuredSelection(topItem.getData()));
            // Selecting the node by its data shows the entry in the preview, and its tree item
            // sits under the folder's item.
            assertEquals("Top sellers", panel.preview.getEntry().getName());
            assertEquals(work.getName(), topItem.getParentItem().getText());

            // without a licence, a double click on the query is refused and nothing opens
            int tabs = controller.getTabFolder().getItemCount();
            whenShown(FeatureGuard.getName(), Shell::close);
            Event doubleClick = new Event();
            doubleClick.item = topItem;
            // A double click reaches the tree as DefaultSelection carrying the item. The tab count
            // stays the same because the licence dialog refuses the open.
            tree.notifyListeners(SWT.DefaultSelection, doubleClick);
            assertEquals(tabs, controller.getTabFolder().getItemCount());

            // behind the check: the open dialog opens the query in a tab of its own
            QueryOpenDialog dialog = new QueryOpenDialog(GuiController.getShell(), top);
            dialog.create();
            // okPressed is called directly on the created dialog. Its return code is the ordinal
            // of the chosen OpenMode, here NEW_TAB.
            dialog.okPressed();
            assertEquals(OpenMode.NEW_TAB, OpenMode.fromOrdinal(dialog.getReturnCode()));
            QueryEditorTab tab = (QueryEditorTab) controller.getTabFolder().getSelection().getControl();
            assertEquals("Top sellers", controller.getTabFolder().getSelection().getText());
            tab.editor.setText("[{\"$limit\": 7}]");
            // An edit adds "*" to the tab title. Saving removes it and stores the new pipeline
            // text in the registry.
            assertEquals("Top sellers*", controller.getTabFolder().getSelection().getText());
            tab.saveButton.notifyListeners(SWT.Selection, new Event());
            assertEquals("Top sellers", controller.getTabFolder().getSelection().getText());
            assertEquals("[{\"$limit\": 7}]", ResourceRegistry.findItemById(top.getId()).toString());

            // the search keeps the matching nodes and the folders on the way to them
            panel.search.searchText.setText("no such query");
            // A search with no match leaves the root item with no children. "SELLERS" still finds
            // "Top sellers", so matching ignores case.
            assertEquals(0, tree.getItem(0).getItemCount());
            panel.search.searchText.setText("SELLERS");
            assertTrue(find(tree.getItems(), top.getId()) != null);

            // Edit... and Refresh with only the root folder selected keep it selected and the program open
            panel.controller.viewer.setSelection(new StructuredSelection(panel.controller.getRoot()));
            click(panel, "Edit...");
            click(panel, "Refresh");
            assertEquals(panel.controller.getRoot(), panel.controller.getSelection().getFirstElement());

            // a quick edit that deletes the opened query leaves its tab with nothing to save
            whenShown("Edit " + top.getItemType(), edit -> {
                whenShown("Confirm", confirm -> click(confirm, "Delete"));
                click(edit, "Delete");
            });
            click(tab, "&Edit...");
            assertNull(ResourceRegistry.findItemById(top.getId()));
            assertFalse(tab.saveButton.isEnabled());
        });
    }

    /**
     * Searches depth first. Items whose data has no entry are not matched but their children are
     * still searched. Returns null when nothing matches.
     */
    private static TreeItem find(TreeItem[] items, UUID id) {
        for (TreeItem item : items) {
            QueryTreeItem node = (QueryTreeItem) item.getData();
            if (node != null && node.getEntry() != null && node.getEntry().getId().equals(id)) {
                return item;
            }
            TreeItem found = find(item.getItems(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
