/*
 * Edits a copy of a role in a resizable dialog whose widgets depend on RoleDialogMode. ADD_NEW_2_6
 * lets the name be typed, EDIT_2_6 keeps it read-only, and VIEW_2_6 shows no Add or Remove buttons
 * and only a Close button. setRole must be called before open, since createDialogArea reads the
 * role, and every server call uses the context from setContext. The two tables show the copy's own
 * lists, which Add and Remove change directly before a refresh. On OK the save runs
 * asynchronously, with OK disabled until saved closes the dialog or failed enables OK again.
 */
package t3.eldanex.gui.roles.dialog;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.Privilege;
import t3.utils.aw.roles.Role;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.mongoaccess.MongoAccessManager;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * A role with its privileges and the roles it inherits: a new one to create, a user-defined one
 * to change, or any role to look at. OK creates or updates the role on the server and closes the
 * dialog once the server has done so.
 */
public class RoleDialog extends Dialog {
    private final MongoAccessManager roleService;
    private final RoleDialogMode mode;
    /**
     * Not final: it comes through setContext after construction and goes to every server call.
     */
    private ConnectionEnvironment context;
    private Role role;
    /**
     * Null until the server confirms a save; viewing or cancelling leaves it null.
     */
    private Role result;
    private Text nameText;
    private TableViewer privilegesViewer;
    private TableViewer rolesViewer;

    public RoleDialog(Shell shell, MongoAccessManager roleService, RoleDialogMode mode) {
        super(shell);
        this.roleService = roleService;
        this.mode = mode;
    }

    public void setContext(ConnectionEnvironment context) {
        this.context = context;
    }

    /**
     * The dialog works on a copy, so the role stays as it was when the dialog is cancelled.
     */
    public void setRole(Role role) {
        this.role = role.copy();
    }

    /**
     * The role as created or updated on the server.
     */
    public Role getResult() {
        return result;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // The title follows the mode; any mode other than adding or editing reads "View Role".
        shell.setText(mode == RoleDialogMode.ADD_NEW_2_6 ? "Add Role" : mode == RoleDialogMode.EDIT_2_6 ? "Edit Role" : "View Role");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().numColumns(3).build());
        new Label(area, SWT.NONE).setText("Role name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setText(role.getName());
        // Only a new role's name can be typed; okPressed still reads and sets the name in edit
        // mode.
        nameText.setEditable(mode == RoleDialogMode.ADD_NEW_2_6);
        nameText.setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, false).build());
        new Label(area, SWT.NONE).setText("Database:");
        Label database = new Label(area, SWT.NONE);
        database.setText(role.getIdentifier());
        database.setLayoutData(GridDataBuilder.create().span(2, 1).build());

        // The first column shows the resource's short text; the second joins the actions with
        // commas, so find and insert give "find, insert".
        privilegesViewer = createTable(area, "Privileges", role.getPrivileges(), p -> ((Privilege) p).getResource().toShortString(),
                p -> ((List<Object>) ((Privilege) p).getAttributes()).stream().map(Object::toString).collect(Collectors.joining(", ")));
        // The same list object is the table's input and what Remove edits, so a refresh after each
        // change is enough to show it.
        addButtons(area, privilegesViewer, this::addPrivilege, role.getPrivileges());
        rolesViewer = createTable(area, "Inherited roles", role.getSubRoles(), r -> ((Role) r).getName(), r -> ((Role) r).getIdentifier());
        addButtons(area, rolesViewer, this::addSubRoles, role.getSubRoles());
        return area;
    }

    private static TableViewer createTable(Composite parent, String title, List<?> input, Function<Object, String> first,
            Function<Object, String> second) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(title);
        label.setLayoutData(GridDataBuilder.create().span(3, 1).build());
        TableViewer viewer = new TableViewer(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        // Each table spans two of the three grid columns; the third takes the button column that
        // addButtons creates right after it.
        viewer.getTable().setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, true).hint(480, 120).build());
        viewer.getTable().setLinesVisible(true);
        addColumn(viewer, 220, first);
        addColumn(viewer, 260, second);
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setInput(input);
        return viewer;
    }

    private static void addColumn(TableViewer viewer, int width, Function<Object, String> text) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply(element);
            }
        });
    }

    /**
     * Add and Remove beside a table; a role that is only looked at has none.
     */
    private void addButtons(Composite parent, TableViewer viewer, Runnable add, List<?> items) {
        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        buttons.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).build());
        // The empty composite is still created in view mode so each row keeps three cells in the
        // grid.
        if (mode == RoleDialogMode.VIEW_2_6) {
            return;
        }
        Button addButton = new Button(buttons, SWT.PUSH);
        addButton.setText("Add...");
        addButton.setLayoutData(GridDataBuilder.create().build());
        addButton.addListener(SWT.Selection, event -> {
            add.run();
            // The refresh runs whether or not the add dialog was confirmed.
            viewer.refresh();
        });
        Button removeButton = new Button(buttons, SWT.PUSH);
        removeButton.setText("Remove");
        removeButton.setLayoutData(GridDataBuilder.create().build());
        removeButton.addListener(SWT.Selection, event -> {
            // Removes by equality from the copy's list; the server sees the change only after OK.
            items.removeAll(((IStructuredSelection) viewer.getSelection()).toList());
            viewer.refresh();
        });
    }

    private void addPrivilege() {
        // The available privileges are read synchronously each time, and PrivilegeDialog sorts
        // that list in place.
        PrivilegeDialog dialog = new PrivilegeDialog(getShell(), role.getIdentifier(), roleService.listAvailablePrivileges(context));
        if (dialog.open() == OK) {
            role.getPrivileges().add(dialog.getResult());
        }
    }

    /**
     * Offers the other roles of the role's database.
     */
    private void addSubRoles() {
        // A one-element array lets the lambda return the roles; if reading fails the error is
        // shown and nothing is offered.
        List<Role>[] choices = new List[1];
        try {
            BusyIndicator.showWhile(getShell().getDisplay(),
                    () -> choices[0] = roleService.getRoles(context, role.getIdentifier(), true, false));
        } catch (RuntimeException e) {
            MessageDialogs.showError(getShell(), "Inherited roles", "Could not read roles", e);
            return;
        }
        // Leaves out the role itself and the roles it already inherits, so neither can be ticked
        // again.
        choices[0].removeIf(r -> r.matches(role) || role.containsSubRole(r));
        RoleChoiceDialog dialog = new RoleChoiceDialog(getShell(), "Add Inherited Roles", choices[0]);
        if (dialog.open() == OK) {
            // An OK with nothing ticked passes an empty list.
            role.addSubRoles(dialog.getResult());
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (mode == RoleDialogMode.VIEW_2_6) {
            // View mode has only Close, bound to OK_ID so okPressed handles it, and as the default
            // button it also answers Enter.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
        } else {
            super.createButtonsForButtonBar(parent);
        }
    }

    @Override
    protected void okPressed() {
        if (mode == RoleDialogMode.VIEW_2_6) {
            // Viewing saves nothing; the dialog simply closes.
            super.okPressed();
            return;
        }
        String name = nameText.getText().trim();
        // A blank or whitespace-only name keeps the dialog open.
        if (name.isEmpty()) {
            MessageDialogs.showError(getShell(), getShell().getText(), "Enter the name of the role.");
            return;
        }
        role.setName(name);
        // OK stays disabled while the request runs, so a second click cannot send it again; failed
        // enables it once more.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        if (mode == RoleDialogMode.ADD_NEW_2_6) {
            // The display's asyncExec is passed as the executor, so saved and failed can touch the
            // dialog's widgets.
            roleService.createRoleAsync(context, role, this::saved, this::failed, getShell().getDisplay()::asyncExec);
        } else {
            roleService.updateRoleAsync(context, role, this::saved, this::failed, getShell().getDisplay()::asyncExec);
        }
    }

    private void saved(Role saved) {
        // The dialog may be closed, for example by Cancel, before the server answers; the answer
        // is then ignored and result stays null.
        if (getShell() == null || getShell().isDisposed()) {
            return;
        }
        result = saved;
        // super.okPressed closes the dialog with OK; this class's okPressed would start another
        // save.
        super.okPressed();
    }

    private void failed(Role failed, Throwable error) {
        if (getShell() == null || getShell().isDisposed()) {
            return;
        }
        MessageDialogs.showError(getShell(), getShell().getText(), "Could not save the role " + failed.getName(), error);
        // OK is enabled again so the user can change the role and retry, or cancel.
        getButton(IDialogConstants.OK_ID).setEnabled(true);
    }
}
