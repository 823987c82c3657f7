/*
 * Runs a two-page wizard: the first page names a shared folder and its members, and the second
 * lets the user pick resources before the folder is created with them. performFinish acts only on
 * the resource page, where it runs createFolder under a busy cursor. createFolder checks the
 * resource limit, creates the folder through SharingApi, maps the chosen copy operations onto the
 * new folder's resources, and adds resources and members. Each path that returns logs its outcome,
 * with counts and collected error names, to the event bus, and a false result keeps the wizard
 * open.
 */
package app.sharing.folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Event;

import t3.eldanex.mongodb.app.ErrorReporter;
import t3.team.FolderCreationResult;
import t3.team.ResourceMapping;
import t3.team.api.SharingApi;
import t3.team.sharing.folder.wizard.FolderCreator;
import t3.team.sharing.folder.wizard.FolderDetailsPage;
import t3.team.sharing.folder.wizard.ResourceSelectionPage;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.eventbus.EventBus;
import t3.utils.widgets.FutureUtils;

public class CreateSharedFolderWizard extends BaseWizard {

    /**
     * Up to 100 checked resources are accepted; 101 or more stop creation before any folder is
     * made.
     */
    private static final int MAX_RESOURCES = 100;

    FolderDetailsPage selectionPage;
    ResourceSelectionPage resourcePage;

    @Override
    public String getWindowTitle() {
        return "Create new shared folder";
    }

    @Override
    public IWizardPage getStartingPage() {
        return getSelectionPage();
    }

    @Override
    public void addPages() {
        getShell().addListener(SWT.Traverse, (Event event) -> {
            // Keep the Return key from triggering the dialog's default button
            if (event.detail == SWT.TRAVERSE_RETURN)
                event.doit = false;
        });
        // The details page is added first, so the resource page is the second and last page.
        selectionPage = new FolderDetailsWizardPage(this);
        addPage(selectionPage);
        resourcePage = new ResourceSelectionWizardPage(this);
        addPage(resourcePage);
    }

    @Override
    public boolean canFinish() {
        if (getContainer() == null)
            return false;
        IWizardPage page = getContainer().getCurrentPage();
        if (page == null)
            return false;
        // Finish stays disabled while the current page can still move forward, so on the details
        // page only Next is offered even when every page is complete.
        if (page.canFlipToNextPage())
            return false;
        return super.canFinish();
    }

    @Override
    public String getFinishButtonLabel() {
        return "Create";
    }

    public FolderDetailsPage getSelectionPage() {
        return selectionPage;
    }

    @Override
    public boolean performFinish() {
        // The folder is only created from the resource selection page
        if (getContainer().getCurrentPage() instanceof ResourceSelectionPage) {
            // The flag starts false and is set only from createFolder's return value, so a failure
            // inside leaves it false and the wizard open.
            final AtomicBoolean created = new AtomicBoolean();
            BusyIndicator.showWhile(getShell().getDisplay(), () -> {
                ErrorReporter.runSafely(() -> created.set(createFolder()));
            });
            return created.get();
        }
        return super.performFinish();
    }

    private boolean createFolder() {
        ArrayList<String> errors = new ArrayList<>();
        // Records only the class name of an exception's cause. An exception without a cause adds
        // nothing to the errors sent with the log event.
        Consumer<Exception> errorHandler = (Exception e) -> {
            if (e.getCause() != null) {
                errors.add(e.getCause().getClass().getName());
            }
        };
        // Get the map of resources along with their copy operations
        Map copyOperations = resourcePage.getCheckedCopyOperations();
        // Only create the folder if the number of resources does not exceed the maximum
        if (copyOperations.size() > MAX_RESOURCES) {
            FutureUtils.runAndWait(() -> {
                MessageDialogs.showError(getShell(), "Folder creation error",
                        String.format("You have selected more than %s resources, " +
                                        "which is the maximum number allowed per shared folder. " +
                                        "Please select fewer resources and try again, " +
                                        "or contact Nimbus Desk support.",
                                MAX_RESOURCES));
            });
            // Nothing is created in this case, so the event carries an empty count map and zero
            // resources.
            EventBus.INSTANCE.logCreateNewSharedFolderFinished(new HashMap(), 0, false,
                    Collections.singletonList("Exceeds Max resource for folder."));
            return false;
        }
        // First, create the folder
        FolderCreationResult result = SharingApi.createFolder(selectionPage.getFolderName(), errorHandler);
        if (result == null) {
            FutureUtils.runAndWait(() -> {
                MessageDialogs.showError(getShell(), "Folder Creation Failed",
                        "The folder \"" + selectionPage.getFolderName() + "\" could not be created.");
            });
            EventBus.INSTANCE.logCreateNewSharedFolderFinished(new HashMap(), 0, false, errors);
            return false;
        }
        // Apply the chosen copy operations to the resources of the new folder
        ResourceMapping.applyMapping(copyOperations, result.resources);
        // Then add the resources and members to the folder
        boolean created = FolderCreator.addResources(result.resources, selectionPage.getMembers(),
                errorHandler, this.getShell());
        // Both outcomes log the per-kind counts from the resource page, but only success reports
        // the details page's resource count; failure reports 0.
        if (created) {
            EventBus.INSTANCE.logCreateNewSharedFolderFinished(resourcePage.getResourceCounts(),
                    selectionPage.getResourceCount(), true, errors);
        } else {
            EventBus.INSTANCE.logCreateNewSharedFolderFinished(resourcePage.getResourceCounts(),
                    0, false, errors);
        }
        return created;
    }

}
