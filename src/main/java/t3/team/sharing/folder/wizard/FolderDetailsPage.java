package t3.team.sharing.folder.wizard;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;

import t3.team.EmailAddress;

/**
 * The page of the new shared folder's name and members.
 */
public abstract class FolderDetailsPage extends WizardPage {

    /**
     * The name identifies the page within its wizard, as the JFace WizardPage requires. It is not
     * the folder's name.
     */
    protected FolderDetailsPage(String name) {
        super(name);
    }

    public abstract String getFolderName();

    /**
     * The accounts to invite, by address.
     */
    public abstract List<EmailAddress> getMembers();

    /**
     * How many resources go into the folder.
     */
    public abstract int getResourceCount();
}
