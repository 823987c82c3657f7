/*
 * Sets each root item of the tree's model unchecked through the tree's check manager when the
 * widget is selected.
 */
package app.sharing.folder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Unchecks every resource of the tree.
 */
class DeselectAllListener extends SelectionAdapter {
    private final ResourceSelectionTree tree;

    DeselectAllListener(ResourceSelectionTree tree) {
        this.tree = tree;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tree.model.getRootItems().forEach(item -> tree.checkManager.setChecked(item, false));
    }
}
