/*
 * Shows the roles of one database in a filterable single-column table, with buttons to add, edit
 * or view, remove and refresh them, below a data panel for the connection. Roles are fetched
 * asynchronously through the access manager according to the filter combo. The result becomes both
 * the viewer input and the list that pastes and removals work against. Changes made here are
 * reported to the GuiController, while onRoleAdded, onRoleEdited and removeRolesByName update this
 * tab's own view. A static list lets user-defined roles captured in one tab be pasted as renamed
 * copies into the same or another tab's database, and a tab can be rebuilt from a saved
 * RolesTabState.
 */
package t3.eldanex.gui.roles;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.eldanex.gui.DataPanel;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.NodeType;
import t3.eldanex.gui.roles.dialog.RoleDialog;
import t3.eldanex.gui.roles.dialog.RoleDialogMode;
import t3.utils.Configurable;
import t3.utils.ErrorText;
import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.utils.NumberFormats;
import t3.utils.Persistable;
import t3.utils.Platform;
import t3.utils.mongoaccess.MongoAccessManager;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.RoleSource;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.keys.KeyBindings;
import t3.utils.keys.ShortcutAction;
import t3.utils.keys.ShortcutMap;
import t3.utils.registry.NamedArguments;
import t3.utils.registry.StateMap;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.WidgetFactory;
import t3.utils.swt.tabs.BaseTab;

public final class RolesTab
    extends BaseTab
    implements Persistable, Configurable {
    private final static String EDIT_LABEL = "Edit...";
    private final static String VIEW_LABEL = "View...";
    /**
     * Static, so one capture is shared by every RolesTab instance; captureUserRoles replaces it
     * and pasteRoles only reads it.
     */
    static List<Role> selectedUserRoles = new ArrayList();
    protected final GuiController appWindow;
    protected MongoAccessManager roleService;
    protected final String database;
    /**
     * One-shot: setRoles selects the first role with this name after the first load and then
     * clears the field.
     */
    protected String initialRoleName;
    protected DataPanel dataPanel;
    protected Label titleLabel;
    /**
     * After setRoles this is the same list object as the viewer input, so removing from it and
     * refreshing the viewer is enough to update the table.
     */
    protected List<Role> roles;
    Combo filterCombo;
    TableViewer rolesViewer;
    private Button addButton;
    private Button editButton;
    private Button removeButton;
    Table rolesTable;
    private Button refreshButton;
    private final static String TAB_ID = "RolesTab";

    /**
     * Constructs the tab and then runs initialize; the constructors themselves never call
     * initialize.
     */
    public static RolesTab create(
        final Composite parent,
        final GuiController app,
        final ConnectionEnvironment context,
        final MongoAccessManager roleService,
        final String database,
        final String roleName
    ) {

        RolesTab rolesTab = new RolesTab(parent, app, context, roleService, database, roleName);
        rolesTab.initialize();
        return rolesTab;
    }

    public RolesTab(
        final Composite parent,
        final GuiController app,
        final ConnectionEnvironment context,
        final MongoAccessManager roleService,
        final String database,
        final String roleName
    ) {
        super(parent, SWT.NONE, context);
        this.roles = new ArrayList();
        this.appWindow = app;
        this.roleService = roleService;
        this.database = database;
        this.initialRoleName = roleName;
        // Widgets are built inside the constructor, so rolesTable already exists when the
        // shortcuts below are installed on it.
        this.buildLayout(this);

        ShortcutMap shortCuts = new ShortcutMap();
        // MOD1 combined with these two key codes triggers capture and paste. These bindings sit on
        // the table alongside the remove shortcut installed in buildTable.
        shortCuts.onKeys(SWT.MOD1, 67).handle(this::captureUserRoles);
        shortCuts.onKeys(SWT.MOD1, 86).handle(this::pasteRoles);
        KeyBindings.install(rolesTable, shortCuts);
    }

    /**
     * Rebuilds a tab from saved state. It starts with no connection context and no initial role,
     * takes the access manager from the GuiController singleton and reads the database name from
     * the state.
     */
    public RolesTab(
        final RolesTabState state,
        final NamedArguments ctorArgs
    ) {
        this(
            (Composite)ctorArgs.getValue("parent"),
            (GuiController)ctorArgs.getValue("appWindow"),
            null,
            GuiController.getInstance().getServices().getAccessManager(),
            (String)state.getValue("database"),
            null
        );
        this.restoreLayout();
        // Once the saved connection is restored, the data panel gets the context and roles are
        // loaded only when the connection is up, because refresh does nothing while the context is
        // null.
        this.restoreConnection(state, (ConnectionEnvironment context) -> {
            this.dataPanel.setContext(context);
            this.getParent().redraw();
            this.runWhenConnected(this::refresh);
        });
    }

    @Override
    public String getDatabase() {
        return database;
    }

    /**
     * Used by RemoveRoleListener just before removeRoles, so pending changes are committed before
     * roles are dropped.
     */
    protected void closeTab() {
        this.appWindow.activateShell(getShell());
        this.commitChanges();
    }

    @Override
    public void apply(){
        // When canApply is false, apply is a no-op and nothing is sent to the main window.
        if(!this.canApply()){
            return;
        }
        this.appWindow.applyDatabase(this.getContext(), this.getDatabase());
    }

    /**
     * The panel is created before the content composite, so in the single-column grid it sits
     * above the filter, table and buttons, which take all remaining space.
     */
    protected void buildLayout(final Composite redirector) {

        redirector.setLayout(LayoutBuilder.create().spacing(0, 0).build());

        this.createPanel(redirector);
        FutureUtils.adapt(redirector);

        Composite compTop = new Composite(redirector, SWT.NONE);
        compTop.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, true).build());
        this.buildControls(compTop);

        redirector.pack(true);

    }

    private void buildControls(final Composite parent) {
        // A two-column grid: the filter row and the table go in the first column, and the button
        // column goes in the second.
        parent.setLayout(LayoutBuilder.create().numColumns(2).equalWidth(false).spacing(0, 0).margins(5, 0, 0, 5).build());
        Composite filterCompo = new Composite(parent, SWT.NONE);
        filterCompo.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, false).build());
        filterCompo.setLayout(LayoutBuilder.create().numColumns(2).build());
        new Label(filterCompo, SWT.NONE).setText("Filter roles by: ");

        filterCombo = (Combo)WidgetFactory.comboFactory.createWidget(filterCompo);
        // The order of these items must stay in step with the index switch in selectedFilter.
        filterCombo.setItems(new String[]{"Built-In and User-Defined Roles", "Only User-Defined Roles", "Only Built-In Roles"});
        filterCombo.select(0);
        filterCombo.addSelectionListener(new FilterSelectionListener(this));
        filterCombo.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, false).build());
        this.registerControl(filterCombo, "rolesCombo");

        // Empty filler for the second column of the filter row, so the "Roles" heading starts on a
        // new row.
        new Label(parent, SWT.NONE);

        Label rolesLabel = new Label(parent, SWT.NONE);
        rolesLabel.setText("Roles");
        rolesLabel.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));
        rolesLabel.setLayoutData(GridDataBuilder.create().span(2, 1).indent(0, 5).build());
        Composite parentComposite = new Composite(parent, SWT.NONE);
        parentComposite.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        parentComposite.setLayoutData(GridDataBuilder.create().grab(true, true).align(4, 4).span(1, 1).build());
        this.buildTable(parentComposite);
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayoutData(GridDataBuilder.create().align(4, 4).grab(false, true).build());
        // Mac gets smaller left and top margins for the button column than other platforms.
        comp.setLayout(LayoutBuilder.create().numColumns(1).equalWidth(false).spacing(0, 0).margins(Platform.isMac() ? 0 : 5, Platform.isMac() ? 4 : 9, 0, 0).build());
        this.addButton = new Button(comp, SWT.PUSH);
        addButton.setLayoutData(GridDataBuilder.create().align(4, 16777216).build());
        addButton.setText("Add...");
        addButton.addSelectionListener(new AddRoleListener(this));
        this.editButton = new Button(comp, SWT.PUSH);
        editButton.setLayoutData(GridDataBuilder.create().align(4, 16777216).build());
        editButton.setText(EDIT_LABEL);
        // Edit and Remove start disabled and are only enabled by updateButtons once a selection
        // exists.
        editButton.setEnabled(false);
        editButton.addSelectionListener(new EditRoleListener(this));
        this.removeButton = new Button(comp, SWT.PUSH);
        removeButton.setLayoutData(GridDataBuilder.create().align(4, 128).build());
        removeButton.setText("Remove");
        removeButton.setEnabled(false);
        removeButton.addSelectionListener(new RemoveRoleListener(this));
        this.refreshButton = new Button(comp, SWT.PUSH);
        refreshButton.setLayoutData(GridDataBuilder.create().align(4, 128).build());
        refreshButton.setText("Refresh");
        refreshButton.addSelectionListener(new RefreshRolesListener(this));
    }

    private void buildTable(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, true).build());
        // The table allows multiple selection, which is why capture, removal and the button logic
        // all handle several selected items.
        this.rolesTable = (Table)WidgetFactory.multiSelectTableFactory.createWidget(composite);
        rolesTable.setHeaderVisible(false);
        TableColumn column1 = new TableColumn(rolesTable, SWT.NONE);
        TableColumnLayout layout = new TableColumnLayout();
        // The single column has weight 1, so it always takes the whole table width, and the header
        // is hidden.
        layout.setColumnData(column1, new ColumnWeightData(1));
        composite.setLayout(layout);
        this.rolesViewer = new TableViewer(rolesTable);
        new TableViewerColumn(rolesViewer, column1);
        rolesViewer.setLabelProvider(new RoleLabelProvider(this));
        // ArrayContentProvider turns the list passed to setInput in setRoles straight into rows.
        rolesViewer.setContentProvider(new ArrayContentProvider());
        rolesViewer.addOpenListener(new OpenRoleListener(this));
        rolesViewer.addSelectionChangedListener(new RoleSelectionListener(this));

        ShortcutMap shortCuts = new ShortcutMap();
        shortCuts.onAction(ShortcutAction.GENERAL_REMOVE_ITEM).handle(this::removeRoles);
        KeyBindings.install(rolesTable, shortCuts);
        rolesTable.addFocusListener(new TableFocusListener(this));
        Menu menu = new Menu(rolesTable);
        rolesTable.setMenu(menu);
        menu.addMenuListener(new TableMenuListener(this, menu));
    }

    /**
     * Returns false on an empty selection. Otherwise it returns true when no selected role is
     * BUILTIN, so roles of any non-built-in source count here, unlike canRemoveSelected, which
     * needs USER.
     */
    final boolean allSelectedUserDefined() {
        IStructuredSelection selection =
            (IStructuredSelection)rolesViewer.getSelection();
        if (selection.isEmpty()) {
            return false;
        }
        else {
            List elements = selection.toList();
            return elements.stream().noneMatch((element) -> {
                return ((Role)element).getSource() == RoleSource.BUILTIN;
            });
        }
    }

    protected void createPanel(final Composite parent) {
        // For a tab restored from state the context is still null at this point; the restore
        // callback sets it on the panel later.
        this.dataPanel = DataPanel.create(parent, this.getContext(), this.getDatabase(), getCollectionName(), NodeType.COLLECTION, Optional.empty());
    }

    @Override
    public void refresh() {
        // Without a connection context, refresh does nothing and leaves the table as it is.
        if (this.getContext() != null){
            loadRoles(null);
        }
    }

    public void loadRoles(final Role select) {
        // Every role action first checks that the feature is available for this shell and returns
        // quietly if it is not.
        if (!FeatureGuard.isFeatureAvailable(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        RoleFilter selectedFilter = this.selectedFilter();
        // The flag is true for both the ALL and BUILTIN filters and false only for USER.
        boolean excludeUsers = !selectedFilter.equals(RoleFilter.USER);
        this.roleService.fetchRolesAsync(this.getContext(), this.database, excludeUsers, true, (roles) -> {
            // For BUILTIN the fetched list is narrowed here, keeping only roles whose source is
            // BUILTIN; the ALL and USER results are used as returned.
            if (selectedFilter.equals(RoleFilter.BUILTIN)) {
                List resultList = new ArrayList();
                Iterator iterator = roles.iterator();

                while(iterator.hasNext()) {
                    Role role = (Role)iterator.next();
                    if (role.getSource().equals(RoleSource.BUILTIN)) {
                        resultList.add(role);
                    }
                }
                roles = resultList;
            }

            this.setRoles(roles);
            // After a reload triggered by an add or edit, the role matching both name and
            // identifier is selected; the first match wins and a missing match leaves no
            // selection.
            if (select != null) {
                Iterator iterator = this.roles.iterator();

                while(iterator.hasNext()) {
                    Role role = (Role)iterator.next();
                    if (role.getName().equals(select.getName()) && role.getIdentifier().equals(select.getIdentifier())) {
                        this.rolesViewer.setSelection(new StructuredSelection(role));
                        break;
                    }
                }

            }
            return null;
        }, (ex) -> {
            // Errors that come back after the tab is disposed are dropped instead of opening a
            // dialog on a dead shell.
            if (this.isDisposed()) {
                return;
            }
            MessageDialogs.showError(this.getShell(), "Roles", "Could not read roles", ex);
        });

    }

    private void setRoles(final List<Role> roles) {
        // The fetch is asynchronous, so the result may arrive after the tab is closed; it is then
        // ignored.
        if (this.isDisposed()) {
            return;
        }

        if (!FeatureGuard.isFeatureAvailable(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        this.roles = roles;
        this.rolesViewer.setInput(this.roles);

        // A blank or null initial name skips this step. Otherwise the first role with that name is
        // selected and revealed, and the name is cleared so later reloads keep the user's own
        // selection.
        if (!StringUtils.isBlank(this.initialRoleName)) {
            roles.stream()
                .filter((b) -> {
                    return b.getName().equals(this.initialRoleName);
                })
                .findFirst().ifPresent((r) -> {
                this.rolesViewer.setSelection(new StructuredSelection(r), true);
            });
            this.initialRoleName = null;
        }

    }

    final void captureUserRoles() {
        if (!FeatureGuard.isFeatureAvailable(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        IStructuredSelection selection = (IStructuredSelection)this.rolesViewer.getSelection();
        // An empty selection returns without touching the existing capture, so an earlier capture
        // stays available for pasting.
        if (selection.isEmpty()) {
            return;
        }

        // A fresh list replaces the previous capture rather than adding to it.
        selectedUserRoles = new ArrayList();
        Iterator iterator = selection.iterator();

        while(iterator.hasNext()) {
            Role role = (Role)iterator.next();
            // All-or-nothing: if any selected role is not USER, roles already collected are
            // discarded and nothing is captured. For example, selecting two user roles and one
            // built-in role leaves the capture empty.
            if (role.getSource() != RoleSource.USER) {
                selectedUserRoles.clear();
                break;
            }

            selectedUserRoles.add(role);
        }

    }

    public void pasteRoles() {
        // An empty capture makes pasting a no-op, before the feature check runs.
        if (selectedUserRoles.isEmpty()) {
            return;
        }

        if (!FeatureGuard.isFeatureAvailable(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        // Collects the names handed out during this paste, so two captured roles whose copies
        // would end up with the same name are also kept apart.
        ArrayList newNames = new ArrayList();
        this.insertRoles((List)selectedUserRoles.stream().map((role) -> {
            // Each captured role is copied, moved to this tab's database and renamed against this
            // tab's loaded roles before being inserted.
            Role copy = role.copy();
            this.reassignDatabase(copy, this.getDatabase());
            this.makeNameUnique(copy, this.roles, newNames);
            return copy;
        }).collect(Collectors.toList()));
    }

    /**
     * Creates the roles on the server one at a time. A failure is recorded against its role and
     * the loop moves on, so the roles that succeed are still reported and counted.
     */
    private void insertRoles(final List newRoles) {
        if (newRoles.isEmpty()) {
            return;
        }

        Map errorMap = new HashMap();
        List insertedRoles = new ArrayList();
        Iterator iterator = newRoles.iterator();

        while(iterator.hasNext()) {
            Role role = (Role)iterator.next();

            try {
                Role inserted = this.roleService.createRoleOnServer(this.getContext(), role);
                insertedRoles.add(inserted);
            } catch (Exception ex) {
                errorMap.put(role, ex);
            }
        }

        iterator = insertedRoles.iterator();

        while(iterator.hasNext()) {
            Role r = (Role)iterator.next();
            // Only roles the server accepted are reported to the main window, using the objects
            // returned by the server.
            this.appWindow.roleAdded(this.getContext(), this.database, r);
        }

        if (!insertedRoles.isEmpty()) {
            int count = insertedRoles.size();
            // The verb follows the count: 1 gives the pluralized text plus " was inserted.", and 3
            // gives it plus " were inserted."
            String msg = NumberFormats.pluralize(count, "role") + (count < 2 ? " was" : " were") + " inserted.";
            MessageDialogs.showInfo(this.getShell(), "Operation status", msg);
        }

        if (!errorMap.isEmpty()) {
            // Each failure becomes one line naming the role and its exception, and all lines are
            // shown in a single error dialog after the success message.
            String errorMessage = (String)errorMap.entrySet().stream().map((e) -> {
                return ErrorText.format("Failed to insert: " + ((Role)((Map.Entry)e).getKey()).getName(), (Throwable)((Map.Entry)e).getValue());
            }).collect(Collectors.joining("\n"));
            MessageDialogs.showError(this.getShell(), "Operation status", errorMessage);
        }

    }

    /**
     * Keeps prefixing "Copy_of_" until the name clashes with neither this tab's roles nor earlier
     * copies from the same paste. For example, with "reader" and "Copy_of_reader" already present,
     * "reader" becomes "Copy_of_Copy_of_reader", and that name is recorded in newNames.
     */
    private void makeNameUnique(final Role role, final List<Role> roles, final List newNames) {
        List existingNames = (List)roles.stream().map((r) -> {
            return r.getName();
        }).collect(Collectors.toList());
        String s = role.getName();

        // prefix until the name clashes neither with existing roles nor with earlier pasted copies
        for(; existingNames.contains(s) || newNames.contains(s); s = "Copy_of_" + s) {
        }

        role.setName(s);
        newNames.add(s);
    }

    /**
     * Points a copied role at database db. Its identifier always becomes db, and so do the
     * identifiers of all inherited and sub roles.
     */
    private void reassignDatabase(final Role r, final String db) {
        String adminDb = "admin";
        String originalDb = NumberFormats.normalize(r.getIdentifier());
        r.setIdentifier(db);
        // A role that came from "admin" only moves the privileges that also targeted "admin", so
        // privileges on other databases keep their targets. A role from any other database has
        // every privilege resource moved to db. Both sides are compared after
        // NumberFormats.normalize.
        if (originalDb.equals(adminDb)) {
            r.getPrivileges().forEach((p) -> {
                if (NumberFormats.normalize(p.getResource().getDatabase()).equals(adminDb)) {
                    p.getResource().setDatabase(db);
                }

            });
            r.getExtraPrivileges().forEach((p) -> {
                if (NumberFormats.normalize(p.getResource().getDatabase()).equals(adminDb)) {
                    p.getResource().setDatabase(db);
                }

            });
        }
        else {
            r.getPrivileges().forEach((p) -> {
                p.getResource().setDatabase(db);
            });
            r.getExtraPrivileges().forEach((p) -> {
                p.getResource().setDatabase(db);
            });
        }

        r.getInheritedRoles().forEach((role) -> {
            role.setIdentifier(db);
        });
        r.getSubRoles().forEach((role) -> {
            role.setIdentifier(db);
        });
    }

    final void addRole() {
        if (!FeatureGuard.isFeatureAvailable(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        RoleDialog dialog = new RoleDialog(this.getShell(), this.roleService, RoleDialogMode.ADD_NEW_2_6);
        dialog.setContext(this.getContext());
        // The dialog starts from a USER role with an empty name bound to this tab's database.
        Role defaultRole = new Role("", this.database);
        defaultRole.setSource(RoleSource.USER);
        dialog.setRole(defaultRole);
        // Any return other than 0 ends without creating anything or notifying the main window.
        if (dialog.open() != 0) {
            return;
        }

        Role createdRole = dialog.getResult();
        this.appWindow.roleAdded(this.getContext(), this.database, createdRole);
    }

    final void editRole(){
        if (!FeatureGuard.isFeatureAvailable(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        IStructuredSelection selection = (IStructuredSelection)this.rolesViewer.getSelection();
        // Edit or view works on exactly one selected role; zero or several selected does nothing.
        if (selection.size() != 1) {
            return;
        }

        Role role = (Role)selection.getFirstElement();
        boolean edit = true;
        RoleDialogMode mode;
        // Roles not defined by the user open read-only in view mode, and their dialog result is
        // never reported as an edit.
        if (!role.getSource().equals(RoleSource.USER)) {
            edit = false;
            mode = RoleDialogMode.VIEW_2_6;
        }
        else {
            mode = RoleDialogMode.EDIT_2_6;
        }

        RoleDialog dialog = new RoleDialog(this.getShell(), this.roleService, mode);
        dialog.setContext(this.getContext());
        dialog.setRole(role);
        if (dialog.open() != 0) {
            return;
        }else {
            if (edit) {
                Role changedRole = dialog.getResult();
                this.appWindow.roleEdited(this.getContext(), this.database, changedRole);
            }

        }

    }

    /**
     * Drops the selected user-defined roles after confirmation. The table and buttons are disabled
     * while the asynchronous drop runs and are re-enabled in both the success and the failure
     * callback.
     */
    protected void removeRoles(){
        if (!FeatureGuard.isFeatureAvailable(this.getShell(), Feature.USERS_TAB)) {
            return;
        }

        TableItem[] selectedItems = this.rolesTable.getSelection();
        if (selectedItems != null && selectedItems.length != 0) {
            // Stops at once when any selected role is not USER, so a mixed selection removes
            // nothing.
            if (!this.canRemoveSelected()) {
                return;
            }

            if (selectedItems.length == 1 && selectedItems[0].getData() instanceof Role && ((Role)selectedItems[0].getData()).getSource().equals(RoleSource.BUILTIN)) {
                MessageDialogs.showInfo(this.getShell(), "Remove Role", "Built-in roles cannot be removed.");
            }
            else {
                List userRoles = new ArrayList();
                TableItem[] items = selectedItems;
                int count = selectedItems.length;

                for(int index = 0; index < count; ++index) {
                    TableItem item = items[index];
                    if (item.getData() instanceof Role) {
                        Role role = (Role)item.getData();
                        if (!role.getSource().equals(RoleSource.BUILTIN)) {
                            userRoles.add(role);
                        }
                    }
                }

                if (userRoles.isEmpty()) {
                    MessageDialogs.showInfo(this.getShell(), "Remove Role", "Built-in roles cannot be removed.");
                }
                else {
                    // The question is worded for one role or for the exact count, for example
                    // "Remove 3 selected user-defined roles?".
                    boolean approved = MessageDialogs.confirm(this.getShell(), "Remove Roles", userRoles.size() == 1 ? "Remove selected user-defined role?" : "Remove " + userRoles.size() + " selected user-defined roles?");
                    if (!approved) {
                        return;
                    }

                    this.setEnabledState(false);
                    Display display = this.getShell().getDisplay();
                    // Callbacks run through display.asyncExec, so they reach the widgets on the UI
                    // thread.
                    this.roleService.dropRolesAsync(this.getContext(), userRoles, (droppedRoles) -> {
                        this.appWindow.rolesRemoved(this.getContext(), this.database, (List)droppedRoles.stream().map(Role::getName).collect(Collectors.toList()));
                        this.setEnabledState(true);
                    }, (droppedRoles, failedRole, ex) -> {
                        this.appWindow.rolesRemoved(this.getContext(), this.database, (List)droppedRoles.stream().map(Role::getName).collect(Collectors.toList()));
                        String roleName = "";
                        if (failedRole != null) {
                            roleName = failedRole.getName();
                        }

                        MessageDialogs.showError(this.getShell(), "Remove Roles", "Failed to remove role " + roleName, ex);
                        this.setEnabledState(true);
                    }, display::asyncExec);
                }
            }
        }
        else {
            return;
        }
    }

    public void onRoleEdited(final Role editedRole) {
        this.loadRoles(editedRole);
    }

    public void onRoleAdded(final Role addedRole) {
        this.loadRoles(addedRole);
    }

    /**
     * Matching roles are collected into a separate list first and then removed from this.roles,
     * because removing from a list while streaming over it would fail.
     */
    public void removeRolesByName(final List roleNames) {
        Iterator iterator = this.roles.stream()
            .filter((r) -> {
                return roleNames.contains(r.getName());
            })
            .collect(Collectors.toList()).iterator();

        while(iterator.hasNext()) {
            Role role = (Role)iterator.next();
            this.roles.remove(role);
        }

        // The viewer input is this same list, so a full refresh drops the removed rows.
        this.rolesViewer.refresh(true, true);
    }

    protected void setEnabledState(final boolean enabled) {
        // If any of the widgets is already disposed, this returns without changing anything.
        if (FutureUtils.anyDisposed(this.rolesTable, this.addButton, this.editButton, this.removeButton, this.refreshButton)) {
            return;
        }

        this.rolesTable.setEnabled(enabled);
        // Re-enabling recomputes each button from the current selection instead of turning them
        // all on.
        if (enabled) {
            this.updateButtons();
        }
        else {
            this.addButton.setEnabled(false);
            this.editButton.setEnabled(false);
            this.removeButton.setEnabled(false);
            this.refreshButton.setEnabled(false);
        }

    }

    private RoleFilter selectedFilter() {
        // Maps the combo index onto a filter, following the item order set in buildControls; no
        // selection (-1) or an unknown index falls back to ALL.
        switch (this.filterCombo.getSelectionIndex()) {
            case 0:
                return RoleFilter.ALL;
            case 1:
                return RoleFilter.USER;
            case 2:
                return RoleFilter.BUILTIN;
            default:
                return RoleFilter.ALL;
        }
    }

    protected void updateButtons() {
        TableItem[] items = this.rolesTable.getSelection();
        this.refreshButton.setEnabled(true);
        this.addButton.setEnabled(true);
        if (items != null && items.length != 0) {
            // With several rows selected, Edit is reset to its default label and disabled; a
            // single Role row gets "View..." or "Edit..." from editButtonLabel.
            if (items.length > 1) {
                this.editButton.setText(EDIT_LABEL);
                this.editButton.setEnabled(false);
            }
            else if (items[0].getData() instanceof Role) {
                this.editButton.setText(this.editButtonLabel());
                this.editButton.setEnabled(true);
            }

            // Remove is enabled only when every selected role is user-defined.
            this.removeButton.setEnabled(this.canRemoveSelected());
        }
        else {
            this.editButton.setEnabled(false);
            this.removeButton.setEnabled(false);
        }

    }

    /**
     * True only for a non-empty selection in which every Role row has source USER; selected rows
     * that do not hold a Role are not checked.
     */
    protected boolean canRemoveSelected() {
        TableItem[] items = this.rolesTable.getSelection();
        if (items != null && items.length != 0) {
            TableItem[] selected = items;
            int count = items.length;

            for(int index = 0; index < count; ++index) {
                TableItem item = selected[index];
                if (item.getData() instanceof Role && !((Role)item.getData()).getSource().equals(RoleSource.USER)) {
                    return false;
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns an empty label unless exactly one row holding a Role is selected.
     */
    protected String editButtonLabel() {
        TableItem[] items = this.rolesTable.getSelection();
        if (items != null && items.length == 1) {
            if (items[0].getData() instanceof Role) {
                return !((Role)items[0].getData()).getSource().equals(RoleSource.USER) ? VIEW_LABEL : EDIT_LABEL;
            }
            else {
                return "";
            }
        }
        else {
            return "";
        }
    }

    /**
     * Needs a live connection context, because the connection id is read from it and stored next
     * to the panel, database and base tab state.
     */
    public RolesTabState buildState() {
        RolesTabState state = new RolesTabState();
        this.writeState(state);
        this.writeBaseState(state);
        state.setValue("connectionId", this.getContext().getId().toString());
        return state;
    }

    private void writeState(final RolesTabState state) {
        state.writePanel(this.dataPanel);
        // A null database is stored as an empty string, so the state never holds null for this
        // key.
        state.setValue("database", Strings.nullToEmpty(this.database));
    }

    @Override
    public StateMap getState() {
        return this.buildState();
    }
}
