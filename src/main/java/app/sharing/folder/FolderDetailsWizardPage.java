/*
 * A wizard page, built in createControl, with a name field and a multi-line members field; it
 * stays incomplete until the name holds non-space text. The wizard reads the trimmed name, the
 * parsed member addresses and, through the resource page, the count of chosen resources.
 */
package app.sharing.folder;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.team.EmailAddress;
import t3.team.sharing.folder.wizard.FolderDetailsPage;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Asks for the new shared folder's name and the addresses of the accounts to invite.
 */
class FolderDetailsWizardPage extends FolderDetailsPage {
    private final CreateSharedFolderWizard wizard;
    private Text nameText;
    private Text membersText;

    FolderDetailsWizardPage(CreateSharedFolderWizard wizard) {
        super("folderDetails");
        this.wizard = wizard;
        setTitle("Folder details");
        setDescription("Name the shared folder and invite the members of your team.");
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(LayoutBuilder.create().numColumns(2).build());
        new Label(area, SWT.NONE).setText("Folder name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Checked again on every edit, so clearing the name makes the page incomplete again.
        nameText.addListener(SWT.Modify, event -> setPageComplete(!StringUtils.isBlank(nameText.getText())));
        Label members = new Label(area, SWT.NONE);
        members.setText("Members (e-mail addresses, separated by commas or line breaks):");
        members.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        membersText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        membersText.setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, true).build());
        setControl(area);
    }

    @Override
    public String getFolderName() {
        return nameText.getText().trim();
    }

    @Override
    public List<EmailAddress> getMembers() {
        return Arrays.stream(membersText.getText().strip().split("[,\\s]+")).filter(StringUtils::isNotEmpty).distinct()
                .map(EmailAddress::new).toList();
    }

    @Override
    public int getResourceCount() {
        // Needs the resource page's control made first, since its tree exists only after
        // createControl.
        return wizard.resourcePage.getCheckedCopyOperations().size();
    }
}
