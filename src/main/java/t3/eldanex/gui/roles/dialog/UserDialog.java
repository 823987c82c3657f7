/*
 * Collects a database user's name, password, custom data and roles in a dialog and, on OK, turns
 * them into a changed copy of the given user that the caller reads through getResult. The
 * constructor settles the role list before any widget exists, createDialogArea fills the widgets
 * from the user, and okPressed checks them and reads them back. Whether the user is new follows
 * from its empty name, and that decides the title, the password group's mode and whether a
 * password is required.
 */
package t3.eldanex.gui.roles.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.roles.TextFieldGroup;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.User;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.mongoaccess.MongoAccessManager;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * A user of a database to add or change: name, password, custom data as JSON and roles, ticked
 * from the roles offered.
 */
public class UserDialog extends Dialog {
    private final MongoAccessManager roleService;
    private final User user;
    private final boolean newUser;
    /**
     * The roles listed in the table: a copy of those offered, followed by any of the user's own
     * roles that none of them matches, so a role the user holds still shows when it was not
     * offered.
     */
    private final List<Role> choices;
    private Text nameText;
    private TextFieldGroup passwordGroup;
    private Text customDataText;
    private CheckboxTableViewer rolesViewer;
    /**
     * Stays null until OK passes every check, so getResult gives null after Cancel.
     */
    private User result;

    /**
     * @param user    the user to change, or a user with no name in its database to add one
     * @param choices the roles offered; the user's own roles are offered as well
     */
    public UserDialog(Shell shell, MongoAccessManager roleService, User user, List<Role> choices) {
        super(shell);
        this.roleService = roleService;
        this.user = user;
        // An empty name marks a user to add, and a user with a name is being edited.
        this.newUser = user.getName().isEmpty();
        this.choices = new ArrayList<>(choices);
        // The test runs against the caller's list, not the growing copy. Example: offered read and
        // readWrite, user holds read and dbAdmin; if dbAdmin matches neither, the table lists
        // read, readWrite, dbAdmin.
        user.getRoles().stream().filter(r -> choices.stream().noneMatch(r::matches)).forEach(this.choices::add);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(newUser ? "Add User" : "Edit User");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        ScrolledComposite scrolled = new ScrolledComposite(area, SWT.V_SCROLL);
        scrolled.setLayoutData(GridDataBuilder.create().grab(true, true).hint(460, 420).build());
        scrolled.setExpandHorizontal(true);
        // Both expand flags, together with the minimum size set at the end, let the content fill
        // the dialog when it fits and scroll vertically when it is taller.
        scrolled.setExpandVertical(true);
        Composite content = new Composite(scrolled, SWT.NONE);
        content.setLayout(LayoutBuilder.create().numColumns(2).build());
        scrolled.setContent(content);

        new Label(content, SWT.NONE).setText("User name:");
        nameText = new Text(content, SWT.BORDER);
        nameText.setText(user.getName());
        nameText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(content, SWT.NONE).setText("Database:");
        new Label(content, SWT.NONE).setText(user.getIdentifier());
        passwordGroup = new TextFieldGroup(content, scrolled, newUser);
        passwordGroup.setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, false).build());

        label(content, "Custom data (JSON):");
        customDataText = new Text(content, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        // The custom data is shown as JSON text produced by the role service and is read back
        // through its parser on OK.
        customDataText.setText(roleService.customDataToJson(user));
        customDataText.setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, false).hint(SWT.DEFAULT, 60).build());

        label(content, "Roles:");
        rolesViewer = CheckboxTableViewer.newCheckList(content, SWT.BORDER | SWT.V_SCROLL);
        rolesViewer.getTable().setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, true).hint(SWT.DEFAULT, 160).build());
        rolesViewer.setContentProvider(new ArrayContentProvider());
        rolesViewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Rows get the same text as in the role choice dialog, with the role's own icon.
                return RoleChoiceDialog.describe((Role) element);
            }

            @Override
            public Image getImage(Object element) {
                return ((Role) element).getIcon();
            }
        });
        rolesViewer.setInput(choices);
        // A role starts ticked when the user contains it, and every other row starts clear.
        rolesViewer.setCheckedElements(choices.stream().filter(user::containsRole).toArray());
        // Measured only after every widget exists; measured earlier, the minimum size would leave
        // out rows and the scroll bar would not reach the role table.
        scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        return area;
    }

    /**
     * Puts a label across both grid columns, so the widget after it starts on a row of its own.
     */
    private static void label(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        label.setLayoutData(GridDataBuilder.create().span(2, 1).build());
    }

    @Override
    protected void okPressed() {
        // Blanks around the name are cut, but the password is taken as entered.
        String name = nameText.getText().trim();
        // a renamed user is created anew under its new name, so it needs a password as a new one does
        if (name.isEmpty() || ((newUser || !name.equals(user.getName())) && passwordGroup.getPassword().isEmpty())) {
            // Returning without calling super keeps the dialog open with its entries. Example:
            // editing alice with no password passes, but renaming her to alice2 with no password
            // stops here.
            MessageDialogs.showError(getShell(), getShell().getText(), "Enter the user's name and password.");
            return;
        }
        // Changes go onto the object returned by copy rather than onto the user passed in.
        User changed = user.copy();
        changed.setName(name);
        // The password is carried in the description field of the result.
        changed.setDescription(passwordGroup.getPassword());
        try {
            changed.setDocument(roleService.parseUser(customDataText.getText()));
        } catch (JsonParseException e) {
            // A parse failure keeps the dialog open and leaves result unset, so nothing half-built
            // reaches the caller.
            MessageDialogs.showError(getShell(), getShell().getText(), "The custom data is not a JSON document.", e);
            return;
        }
        // The ticked rows, in table order, become the user's whole role list, and unticked roles
        // are dropped.
        changed.setRoles(Arrays.asList(rolesViewer.getCheckedElements()));
        result = changed;
        // Closes the dialog as OK only once result has been set.
        super.okPressed();
    }

    /**
     * The user as entered; its description holds the new password, empty when it stays.
     */
    public User getResult() {
        return result;
    }
}
