/*
 * Asks for a new password for the private key store and keeps it once OK is pressed.
 * createDialogArea lays out a message and two password fields, and every edit to either field
 * calls updateOkButton, which enables OK only when the first field is non-empty and both match.
 * okPressed copies the password before the dialog closes, and the caller then reads it through
 * getPassword.
 */
package t3.utils.encryption;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.FeatureGuard;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Asks for the new password of the private key store, twice; OK is enabled once both agree.
 */
public class ResetKeyStoreDialog extends Dialog {
    private Text passwordText;
    private Text confirmText;
    /**
     * Stays null unless OK is pressed.
     */
    private char[] password;

    public ResetKeyStoreDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(FeatureGuard.getName() + " - Key Store Password");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().numColumns(2).build());

        Label message = new Label(area, SWT.WRAP);
        // Without an active key the new key store holds a new key, which can't read what the old
        // one encrypted.
        message.setText(CryptoEngine.isInitialized()
                ? "Choose the password that protects your key store. It is asked for at every start."
                : "The key store is made anew with a new key, protected by the password you choose.\n"
                        + "Passwords saved with your connections and SSH profiles, and the collection history, "
                        + "are cleared.");
        // The width hint of 420 makes the long message wrap instead of widening the dialog.
        message.setLayoutData(GridDataBuilder.create().span(2, 1).hint(420, SWT.DEFAULT).build());

        new Label(area, SWT.NONE).setText("New password:");
        passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText("Confirm password:");
        confirmText = new Text(area, SWT.BORDER | SWT.PASSWORD);
        confirmText.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        // Both fields re-check, so OK follows whichever one changes.
        passwordText.addModifyListener(event -> updateOkButton());
        confirmText.addModifyListener(event -> updateOkButton());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The button bar is built after the dialog area, so this first check is what disables OK
        // while both fields are still empty.
        updateOkButton();
    }

    private void updateOkButton() {
        // The fields' listeners can fire before the OK button exists, when getButton gives null.
        if (getButton(IDialogConstants.OK_ID) != null) {
            String text = passwordText.getText();
            // For example "abc" twice enables OK, while two empty fields, or "abc" and "abd",
            // leave it disabled.
            getButton(IDialogConstants.OK_ID).setEnabled(!text.isEmpty() && text.equals(confirmText.getText()));
        }
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed, which closes the dialog and disposes the text fields.
        password = passwordText.getTextChars();
        super.okPressed();
    }

    public char[] getPassword() {
        return password;
    }
}
