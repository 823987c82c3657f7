/*
 * A wizard page whose control is a ResourceSelectionTree of saved queries; the tree is made in
 * createControl, so both getters need that to have run first. getResourceCounts reports one entry,
 * the BOOKMARK name mapped to the number of checked copy operations.
 */
package app.sharing.folder;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

import t3.resources.TreeItem;
import t3.team.sharing.folder.wizard.ResourceSelectionPage;

/**
 * Lets the user choose the saved queries that go into the new shared folder.
 */
class ResourceSelectionWizardPage extends ResourceSelectionPage {
    ResourceSelectionTree tree;

    ResourceSelectionWizardPage(CreateSharedFolderWizard wizard) {
        super("resourceSelection");
        setTitle("Resources");
        setDescription("Choose the saved queries to share in the folder.");
    }

    @Override
    public void createControl(Composite parent) {
        tree = new ResourceSelectionTree(parent, TreeItem.BOOKMARK);
        setControl(tree);
    }

    @Override
    public Map getCheckedCopyOperations() {
        return tree.getCheckedCopyOperations();
    }

    @Override
    public Map getResourceCounts() {
        return Map.of(TreeItem.BOOKMARK.name(), tree.getCheckedCopyOperations().size());
    }
}
