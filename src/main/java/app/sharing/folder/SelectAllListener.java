/*
 * Checks each root item of the tree's model when the widget is selected, passing each to the
 * tree's selectItem.
 */
package app.sharing.folder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Checks every resource of the tree.
 */
class SelectAllListener extends SelectionAdapter {
    private final ResourceSelectionTree tree;

    SelectAllListener(ResourceSelectionTree tree) {
        this.tree = tree;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tree.model.getRootItems().forEach(tree::selectItem);
    }
}
