package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.library.tree.nodes.FolderItem;
import t3.library.tree.nodes.QueryTreeItem;
import t3.library.tree.nodes.SavedQueryItem;

/**
 * The tree of saved queries under the root folder, which also shows the shared folders, and what is
 * selected in it.
 */
class EditorView {
    final TreeViewer viewer;
    final Control control;
    private final FolderItem root;
    private final Consumer<BookmarkEntry> entryShower;

    /**
     * @param entryShower shows the entry of the selected node, or null when none is selected
     */
    EditorView(Composite parent, Consumer<BookmarkEntry> entryShower) {
        this.entryShower = entryShower;
        viewer = new TreeViewer(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        control = viewer.getTree();
        root = new FolderItem(null, ResourceRegistry.currentRoot());
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is the Object[] of top nodes, returned as it is, so setInput must
                // always get an array.
                return (Object[]) input;
            }

            @Override
            public Object[] getChildren(Object element) {
                // A copy, so adding the shared folders never changes the root's own child list.
                List<Object> children = new ArrayList<>(((QueryTreeItem) element).getChildren());
                if (element == root) {
                    // Shared folders appear only under the root, and new nodes are made for them
                    // on every call.
                    ResourceRegistry.sharedRoots().forEach(folder -> children.add(new FolderItem(root, folder)));
                }
                return children.toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((QueryTreeItem) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                // Every folder shows an expand arrow, even an empty one, and saved queries never
                // do.
                return element instanceof FolderItem;
            }
        });
        viewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                QueryTreeItem item = (QueryTreeItem) element;
                // A placeholder shows only its name. Any other saved query shows its name, two
                // spaces and its type in brackets.
                return item instanceof SavedQueryItem && !((SavedQueryItem) item).isPlaceholder()
                        ? item.getName() + "  (" + item.getEntry().getItemType() + ")" : item.getName();
            }
        });
        // the root is the one top node; the input is kept apart from it, as the viewer needs
        viewer.setInput(new Object[] { root });
        // Level 2 shows the root opened, with its direct children visible.
        viewer.expandToLevel(2);
        // An empty selection passes null to the entry shower.
        viewer.addSelectionChangedListener(event -> showEntry(selectedEntry()));
    }

    FolderItem getRoot() {
        return root;
    }

    /**
     * Opens or closes the selected folder.
     */
    void openSelected() {
        if (isFolderSelected()) {
            Object folder = getSelection().getFirstElement();
            viewer.setExpandedState(folder, !viewer.getExpandedState(folder));
        }
    }

    /**
     * Raw list of tree nodes, with folders included.
     */
    List getSelectedItems() {
        return getSelection().toList();
    }

    BookmarkEntry entryOf(SavedQueryItem item) {
        return item.getEntry();
    }

    boolean isFolderSelected() {
        return getSelection().getFirstElement() instanceof FolderItem;
    }

    void showEntry(BookmarkEntry entry) {
        entryShower.accept(entry);
    }

    /**
     * Opens the folders down to the node and selects it.
     */
    void reveal(QueryTreeItem item) {
        viewer.reveal(item);
        viewer.setSelection(new StructuredSelection(item), true);
    }

    IStructuredSelection getSelection() {
        return viewer.getStructuredSelection();
    }

    /**
     * @return the entry of the first selected node, or null
     */
    BookmarkEntry selectedEntry() {
        Object selected = getSelection().getFirstElement();
        // Assumes every tree element is a QueryTreeItem, which the content provider ensures.
        return selected == null ? null : ((QueryTreeItem) selected).getEntry();
    }
}
