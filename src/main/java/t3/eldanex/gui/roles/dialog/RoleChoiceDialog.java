/*
 * A checkbox list of roles the caller builds from the given list; the ticked roles are kept when
 * OK is pressed. Nothing is ticked at the start.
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.aw.roles.Role;
import t3.utils.widgets.GridDataBuilder;

/**
 * Lets the user tick some of the given roles, shown as "name@db".
 */
public class RoleChoiceDialog extends Dialog {
    private final String title;
    private final List<Role> choices;
    private CheckboxTableViewer viewer;
    /**
     * An empty list until OK, so after a cancel getResult gives an empty list rather than null.
     */
    private List<Role> result = new ArrayList<>();

    public RoleChoiceDialog(Shell shell, String title, List<Role> choices) {
        super(shell);
        this.title = title;
        // The list is kept as given and used directly as the viewer's input.
        this.choices = choices;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        viewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.V_SCROLL);
        viewer.getTable().setLayoutData(GridDataBuilder.create().grab(true, true).hint(300, 250).build());
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return describe((Role) element);
            }

            @Override
            public Image getImage(Object element) {
                return ((Role) element).getIcon();
            }
        });
        viewer.setInput(choices);
        return area;
    }

    @Override
    protected void okPressed() {
        // Copied into a new list when OK is pressed, since the viewer's widgets are gone once the
        // dialog closes.
        result = new ArrayList(Arrays.asList(viewer.getCheckedElements()));
        super.okPressed();
    }

    /**
     * The roles ticked when OK was pressed.
     */
    public List<Role> getResult() {
        return result;
    }

    public static String describe(Role role) {
        // A role named read whose identifier is test gives "read@test"; UsersTab uses the same
        // text in its Roles column.
        return role.getName() + "@" + role.getIdentifier();
    }
}
