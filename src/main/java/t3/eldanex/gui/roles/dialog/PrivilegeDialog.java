/*
 * A modal JFace dialog that builds one Privilege from a resource choice and the ticked actions.
 * Three radio buttons pick the kind of resource, and only the database and collection fields
 * depend on them, enabled while the first button is selected. okPressed checks the input, builds
 * the result and only then closes the dialog. The caller reads getResult after open returns OK,
 * and it stays null after a cancel.
 */
package t3.eldanex.gui.roles.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.aw.roles.Privilege;
import t3.utils.aw.roles.PrivilegeAction;
import t3.utils.aw.roles.PrivilegeResource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Asks for a new privilege: its resource (a database and collection, the cluster or any resource)
 * and the actions, chosen from those the server offers.
 */
class PrivilegeDialog extends Dialog {
    private final String database;
    private final List<PrivilegeAction> actions;
    private Button collectionButton;
    private Button clusterButton;
    private Text databaseText;
    private Text collectionText;
    private CheckboxTableViewer actionsViewer;
    private Privilege result;

    PrivilegeDialog(Shell shell, String database, List<PrivilegeAction> actions) {
        super(shell);
        this.database = database;
        this.actions = actions;
        // Sorts the caller's list in place by name, so the caller sees the new order as well.
        actions.sort(Comparator.comparing(PrivilegeAction::getName));
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Add Privilege");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().numColumns(2).build());
        collectionButton = radio(area, "Database and collection (empty for all)");
        new Label(area, SWT.NONE).setText("Database:");
        databaseText = new Text(area, SWT.BORDER);
        // Prefilled with the database passed in; emptying it is allowed, as the radio label says.
        databaseText.setText(database);
        databaseText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText("Collection:");
        collectionText = new Text(area, SWT.BORDER);
        collectionText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        clusterButton = radio(area, "Cluster");
        radio(area, "Any resource");
        collectionButton.setSelection(true);
        // Only the first radio has this listener, but SWT also sends Selection to a radio button
        // when it is deselected, so picking Cluster or Any resource disables both fields.
        collectionButton.addListener(SWT.Selection, event -> {
            databaseText.setEnabled(collectionButton.getSelection());
            collectionText.setEnabled(collectionButton.getSelection());
        });

        Label label = new Label(area, SWT.NONE);
        label.setText("Actions:");
        label.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        actionsViewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.V_SCROLL);
        // The size hint sets the table's starting size inside the dialog; the grab lets it take
        // any extra room.
        actionsViewer.getTable().setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, true).hint(420, 260).build());
        actionsViewer.setContentProvider(new ArrayContentProvider());
        actionsViewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((PrivilegeAction) element).getName();
            }

            @Override
            public String getToolTipText(Object element) {
                return ((PrivilegeAction) element).getDescription();
            }
        });
        actionsViewer.setInput(actions);
        return area;
    }

    private static Button radio(Composite parent, String text) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        return button;
    }

    @Override
    protected void okPressed() {
        Object[] checked = actionsViewer.getCheckedElements();
        // Returning without super.okPressed keeps the dialog open so the user can tick an action.
        if (checked.length == 0) {
            MessageDialogs.showError(getShell(), "Add Privilege", "Choose at least one action.");
            return;
        }
        // Trimmed texts go to PrivilegeResource.create; when the first radio is not selected,
        // Cluster is checked next and otherwise Any resource is used, so exactly one kind is
        // chosen.
        PrivilegeResource resource = collectionButton.getSelection() ? PrivilegeResource.create(databaseText.getText().trim(), collectionText.getText().trim())
                : clusterButton.getSelection() ? PrivilegeResource.createCluster() : PrivilegeResource.createAnyResource();
        result = new Privilege(resource);
        // The attributes get a new mutable list of the checked PrivilegeAction objects, not their
        // names.
        result.setAttributes(new ArrayList(Arrays.asList(checked)));
        // The result is set before closing, so it is ready when open returns OK.
        super.okPressed();
    }

    Privilege getResult() {
        return result;
    }
}
