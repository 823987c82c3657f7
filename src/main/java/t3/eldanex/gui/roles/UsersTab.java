/*
 * Lists the users of one database in a table and changes them on the server through a
 * MongoAccessManager. The constructor builds the table and a column of buttons, and open puts the
 * tab in the main window before calling initialize. Every server call is asynchronous, with
 * getDisplay()::asyncExec passed as the executor for its callbacks, and each callback first checks
 * that the tab was not disposed meanwhile. Creating or updating a user reads the whole list again,
 * dropping trims the cached UserList, and granting or revoking only repaints the rows. Every
 * action first asks FeatureGuard about USERS_TAB and stops when the feature is unavailable.
 */
package t3.eldanex.gui.roles;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

import app.utils.connman.ConnectionEnvironment;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.roles.dialog.RoleChoiceDialog;
import t3.eldanex.gui.roles.dialog.UserDialog;
import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.User;
import t3.utils.aw.roles.UserList;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.mongoaccess.MongoAccessManager;
import t3.utils.swt.tabs.BaseTab;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.WidgetFactory;

/**
 * Tab listing the users of one database with their roles, where users are added, changed and
 * dropped, and roles granted to them or revoked.
 */
public final class UsersTab extends BaseTab {
    private static final String TITLE = "Users";
    private final MongoAccessManager roleService;
    private final String database;
    /**
     * Replaced on each successful read; removeUsers edits it in place before the viewer refreshes.
     */
    private UserList users = new UserList();
    TableViewer usersViewer;
    private Button editButton;
    private Button dropButton;
    private Button grantButton;
    private Button revokeButton;

    UsersTab(Composite parent, ConnectionEnvironment context, MongoAccessManager roleService, String database) {
        super(parent, SWT.NONE, context);
        this.roleService = roleService;
        this.database = database;
        setLayout(LayoutBuilder.create().numColumns(2).build());
        Label title = new Label(this, SWT.NONE);
        title.setText("Users of " + database);
        title.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        // Multiple selection matters: Drop and Grant act on every selected user, while Edit and
        // Revoke need exactly one.
        Table table = (Table) WidgetFactory.multiSelectTableFactory.createWidget(this);
        table.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        table.setHeaderVisible(true);
        usersViewer = new TableViewer(table);
        addColumn("User", 200, User::getName);
        // Each role is shown by RoleChoiceDialog.describe and joined with commas, so a role read
        // with identifier test and a role dbAdmin with identifier test give "read@test,
        // dbAdmin@test".
        addColumn("Roles", 400, user -> user.getRoles().stream().map(RoleChoiceDialog::describe).collect(Collectors.joining(", ")));
        usersViewer.setContentProvider(new ArrayContentProvider());
        usersViewer.addSelectionChangedListener(event -> updateButtons());
        // Opening a row behaves like the Edit button, including the single-selection check inside
        // editUser.
        usersViewer.addOpenListener(event -> editUser());

        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        buttons.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).build());
        addButton(buttons, "Add...", this::addUser);
        editButton = addButton(buttons, "Edit...", this::editUser);
        dropButton = addButton(buttons, "Drop", this::dropUsers);
        grantButton = addButton(buttons, "Grant Roles...", this::grantRoles);
        revokeButton = addButton(buttons, "Revoke Roles...", this::revokeRoles);
        addButton(buttons, "Refresh", this::refresh);
        // Run once here so Edit, Drop, Grant and Revoke start disabled while nothing is selected.
        updateButtons();
    }

    /**
     * Opens the tab of the database's users in the main window and reads them.
     */
    public static UsersTab open(GuiController app, ConnectionEnvironment context, String database) {
        UsersTab tab = new UsersTab(app.getTabFolder(), context, app.getServices().getAccessManager(), database);
        app.openTab(tab, "Users (" + database + ")");
        tab.initialize();
        return tab;
    }

    private void addColumn(String title, int width, Function<User, String> text) {
        TableViewerColumn column = new TableViewerColumn(usersViewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // The cast holds because the viewer's input is only ever users.getUsers().
                return text.apply((User) element);
            }
        });
    }

    private static Button addButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(GridDataBuilder.create().build());
        button.addListener(SWT.Selection, event -> action.run());
        return button;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    public void refresh() {
        // When the feature is unavailable nothing is read and the table keeps whatever it shows.
        if (!FeatureGuard.isFeatureAvailable(getShell(), Feature.USERS_TAB)) {
            return;
        }
        readUsers();
    }

    void readUsers() {
        // Besides the success callback, the read passes this::failed and getDisplay()::asyncExec,
        // so the callbacks can touch widgets; the tab may be closed by the time they run.
        roleService.listUsersAsync(getContext(), database, read -> {
            if (!isDisposed()) {
                users = read;
                usersViewer.setInput(users.getUsers());
                updateButtons();
            }
            // The callback's value is not used; null only satisfies its return type.
            return null;
        }, this::failed, getDisplay()::asyncExec);
    }

    private List<User> selectedUsers() {
        // Unchecked: the viewer holds only User elements. An empty selection gives an empty list,
        // and callers act on its size.
        return ((IStructuredSelection) usersViewer.getSelection()).toList();
    }

    private void updateButtons() {
        int count = selectedUsers().size();
        // Edit and Revoke read get(0) of the selection, so they need exactly one user; Drop and
        // Grant accept one or more.
        editButton.setEnabled(count == 1);
        dropButton.setEnabled(count > 0);
        grantButton.setEnabled(count > 0);
        revokeButton.setEnabled(count == 1);
    }

    /**
     * The roles of the database, built-in ones included; null when they could not be read.
     */
    private List<Role> readRoles() {
        // A one-element array lets the lambda store its result; roles[0] stays null when getRoles
        // throws, and callers then stop without opening a dialog.
        List<Role>[] roles = new List[1];
        try {
            // Runs synchronously on the UI thread while BusyIndicator shows a busy cursor.
            BusyIndicator.showWhile(getDisplay(), () -> roles[0] = roleService.getRoles(getContext(), database, true, false));
        } catch (RuntimeException e) {
            MessageDialogs.showError(getShell(), TITLE, "Could not read the roles of " + database, e);
        }
        return roles[0];
    }

    private void addUser() {
        if (!FeatureGuard.isFeatureAvailable(getShell(), Feature.USERS_TAB)) {
            return;
        }
        List<Role> roles = readRoles();
        if (roles == null) {
            return;
        }
        // The dialog starts from a user with an empty name in this tab's database.
        UserDialog dialog = new UserDialog(getShell(), roleService, new User("", database), roles);
        if (dialog.open() == UserDialog.OK) {
            createUser(dialog.getResult());
        }
    }

    void createUser(User user) {
        // After the server creates the user the whole list is read again instead of adding the row
        // locally.
        roleService.createUserAsync(getContext(), database, user, created -> {
            readUsers();
            return null;
        }, this::failed, getDisplay()::asyncExec);
    }

    private void editUser() {
        if (!FeatureGuard.isFeatureAvailable(getShell(), Feature.USERS_TAB)) {
            return;
        }
        List<User> selected = selectedUsers();
        // Roles are read only for exactly one selected user; with none or several, roles stays
        // null and nothing opens.
        List<Role> roles = selected.size() == 1 ? readRoles() : null;
        if (roles == null) {
            return;
        }
        UserDialog dialog = new UserDialog(getShell(), roleService, selected.get(0), roles);
        if (dialog.open() == UserDialog.OK) {
            // The name the user had before the dialog is passed along with the dialog's result.
            updateUser(dialog.getResult(), selected.get(0).getName());
        }
    }

    void updateUser(User user, String oldName) {
        roleService.updateUserAsync(getContext(), database, user, oldName, updated -> {
            readUsers();
            return null;
        }, this::failed, getDisplay()::asyncExec);
    }

    private void dropUsers() {
        if (!FeatureGuard.isFeatureAvailable(getShell(), Feature.USERS_TAB)) {
            return;
        }
        List<User> selected = selectedUsers();
        // An empty selection asks nothing; the text names a count above one, so three users give
        // "Drop the 3 selected users?".
        if (!selected.isEmpty() && MessageDialogs.confirm(getShell(), "Drop Users",
                selected.size() == 1 ? "Drop the selected user?" : "Drop the " + selected.size() + " selected users?")) {
            dropUsers(selected);
        }
    }

    /**
     * The users dropped leave the table; after a failure, those dropped before it leave as well.
     */
    void dropUsers(List<User> selected) {
        // No reread follows a drop: the table is trimmed from the list of dropped users each
        // callback receives.
        roleService.dropUsersAsync(getContext(), database, selected, this::removeUsers, (dropped, user, error) -> {
            removeUsers(dropped);
            failed("Could not drop the user " + user.getName(), error);
        }, getDisplay()::asyncExec);
    }

    private void removeUsers(List<User> dropped) {
        if (!isDisposed()) {
            // Removes each dropped user from the cached UserList before the viewer repaints.
            dropped.forEach(users::removeUser);
            usersViewer.refresh();
        }
    }

    private void grantRoles() {
        if (!FeatureGuard.isFeatureAvailable(getShell(), Feature.USERS_TAB)) {
            return;
        }
        List<Role> roles = readRoles();
        if (roles == null) {
            return;
        }
        RoleChoiceDialog dialog = new RoleChoiceDialog(getShell(), "Grant Roles", roles);
        // Cancel, or OK with nothing ticked, leaves the users untouched.
        if (dialog.open() == RoleChoiceDialog.OK && !dialog.getResult().isEmpty()) {
            // The selection is read again after the dialog closes, so it is whatever the table
            // holds at that moment.
            grantRoles(selectedUsers(), dialog.getResult());
        }
    }

    /**
     * The users granted the roles show them at once, also those granted before a failure.
     */
    void grantRoles(List<User> selected, List<Role> roles) {
        // showRoles ignores the list it gets and only repaints, so the rows show whatever the User
        // objects now hold.
        roleService.updateUsersAsync(getContext(), selected, roles, this::showRoles,
                (granted, user, error) -> {
                    showRoles(granted);
                    failed("Could not grant the roles to " + user.getName(), error);
                }, getDisplay()::asyncExec);
    }

    private void revokeRoles() {
        if (!FeatureGuard.isFeatureAvailable(getShell(), Feature.USERS_TAB)) {
            return;
        }
        // Precondition: exactly one user is selected, which updateButtons keeps for the Revoke
        // button.
        User user = selectedUsers().get(0);
        // Only the user's current roles are offered, so nothing else can be ticked for revoking.
        RoleChoiceDialog dialog = new RoleChoiceDialog(getShell(), "Revoke Roles", user.getRoles());
        if (dialog.open() == RoleChoiceDialog.OK && !dialog.getResult().isEmpty()) {
            // Wrapped as a one-entry map from the user to the roles ticked, the shape revokeRoles
            // takes.
            revokeRoles(Map.of(user, dialog.getResult()));
        }
    }

    void revokeRoles(Map<User, List<Role>> revoked) {
        roleService.importUsersAsync(getContext(), revoked, this::showRoles,
                (done, user, error) -> {
                    showRoles(done);
                    failed("Could not revoke the roles of " + user.getName(), error);
                }, getDisplay()::asyncExec);
    }

    private void showRoles(List<User> changed) {
        // Refreshing the whole viewer redraws every row, so the changed list itself is not needed.
        if (!isDisposed()) {
            usersViewer.refresh();
        }
    }

    private void failed(Throwable error) {
        // Used as the failure handler for reads, creates and updates, with a generic message.
        failed("The server refused", error);
    }

    private void failed(String message, Throwable error) {
        // Errors that arrive after the tab was closed are dropped without a message.
        if (!isDisposed()) {
            MessageDialogs.showError(getShell(), TITLE, message, error);
        }
    }
}
