/*
 * Its validator returns an error for blank text, which the JFace input dialog shows while keeping
 * OK disabled until a non-space character is typed.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name of a new connection.
 */
public class NameInputDialog extends InputDialog {
    private String enteredName;

    public NameInputDialog(Shell parent) {
        super(parent, "New Connection", "Name of the connection:", "", text -> text.isBlank() ? "Enter a name" : null);
    }

    @Override
    protected void okPressed() {
        // Stores the trimmed text before closing, so getEnteredName stays null after Cancel.
        enteredName = getValue().trim();
        super.okPressed();
    }

    public String getEnteredName() {
        return enteredName;
    }
}
