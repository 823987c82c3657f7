package t3.team.sharing.folder.wizard;

import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;

/**
 * The page where the resources of the new shared folder are chosen.
 */
public abstract class ResourceSelectionPage extends WizardPage {

    /**
     * Both maps are raw, so their key and value types are fixed only by the subclass.
     */
    protected ResourceSelectionPage(String name) {
        super(name);
    }

    /**
     * The chosen resources, each with what goes into the folder for it.
     */
    public abstract Map getCheckedCopyOperations();

    /**
     * How many resources of each kind were chosen.
     */
    public abstract Map getResourceCounts();
}
