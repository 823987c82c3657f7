/*
 * Lists a KeyedDocument's leaf fields as check rows in a table and, when OK is pressed, collects
 * the paths of the ticked rows into a list that callers read after the dialog closes. The table is
 * built in createDialogArea and read in okPressed, so the list reflects only a close with OK; a
 * cancel leaves it as it was.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import app.utils.document.CommandField;
import app.utils.document.KeyedDocument;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;

/**
 * Lets the user tick fields of a document, listed by their dotted paths.
 */
public class FieldSelectionDialog extends Dialog {
    private final KeyedDocument document;
    /**
     * Filled only in okPressed and returned as the live list, not a copy.
     */
    private final List<String> selectedFields = new ArrayList<>();
    /**
     * configureShell reads this when the shell is created, so setTitle must be called before open.
     */
    private String title = "Choose Field(s)";
    /**
     * Protected so that subclasses can replace the default text.
     */
    protected Label messageLabel;
    private Table table;

    public FieldSelectionDialog(Shell parentShell, KeyedDocument document) {
        super(parentShell);
        this.document = document;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        messageLabel = new Label(area, SWT.WRAP);
        messageLabel.setText("Choose fields");
        messageLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        table = new Table(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
        table.setLayoutData(GridDataBuilder.create().hint(FutureUtils.scale(320), FutureUtils.scale(240)).build());
        // The cast is unchecked; every leaf is taken to be a CommandField.
        for (CommandField field : (List<CommandField>) document.getLeaves()) {
            // The document can appear among its own leaves; that entry is skipped by identity.
            if (field != document) {
                // The row text is the field's path, and that same text is what getSelectedFields
                // returns.
                new TableItem(table, SWT.NONE).setText(field.getPath());
            }
        }
        return area;
    }

    @Override
    protected void okPressed() {
        // Cleared so that only the ticks from this press are kept.
        selectedFields.clear();
        for (TableItem item : table.getItems()) {
            if (item.getChecked()) {
                selectedFields.add(item.getText());
            }
        }
        // The super call closes the dialog and disposes the table, so the ticks must be read
        // first.
        super.okPressed();
    }

    /**
     * The paths of the ticked fields, once the dialog was closed with OK.
     */
    public List<String> getSelectedFields() {
        return selectedFields;
    }
}
