/*
 * Shows a modal JFace dialog asking for the key store password. prompt() stores the previous error
 * and opens the dialog, whose area then shows the message, a masked field with a show-or-hide
 * button and the error when given. Pressing a button closes the dialog with that button's id as
 * the return code; only Unlock keeps the typed characters, which getPassword() returns afterwards.
 */
package t3.utils.ai.keystore;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.FeatureGuard;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Asks for the password of the private key store at start. {@link #prompt(String)} answers
 * {@link IDialogConstants#OK_ID} with a password, {@link IDialogConstants#HELP_ID} (17) when the
 * user wants to reset the key store, and anything else to quit.
 */
public class PasswordPrompt extends Dialog {
    /**
     * Package-private, and the dialog itself is handed to PasswordToggleListener; echoChar keeps
     * the field's masking character as created.
     */
    Text passwordText;
    char echoChar;
    Button toggleLabel;

    private String errorMessage;
    /**
     * Stays null until Unlock is pressed.
     */
    private char[] password;

    public PasswordPrompt(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Opens the prompt, with the error of the last try when there is one.
     */
    public int prompt(String errorMessage) {
        // Stored before open() because the dialog area is built during open() and reads it.
        this.errorMessage = errorMessage;
        return open();
    }

    public char[] getPassword() {
        return password;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(FeatureGuard.getName() + " - Unlock Key Store");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns put the field and its toggle button on one row, while the message and error
        // span both.
        area.setLayout(LayoutBuilder.create().numColumns(2).build());

        Label message = new Label(area, SWT.WRAP);
        message.setText("Enter the password of your key store to read the passwords saved with your connections.");
        message.setLayoutData(GridDataBuilder.create().span(2, 1).hint(420, SWT.DEFAULT).build());

        passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        echoChar = passwordText.getEchoChar();
        toggleLabel = new Button(area, SWT.PUSH | SWT.FLAT);
        toggleLabel.setImage(IconRegistry.getImage(IconType.ShowPassword));
        toggleLabel.setToolTipText("Show or hide the password");
        toggleLabel.addSelectionListener(new PasswordToggleListener(this));

        if (errorMessage != null) {
            Label error = new Label(area, SWT.WRAP);
            error.setText(errorMessage);
            error.setForeground(error.getDisplay().getSystemColor(SWT.COLOR_RED));
            error.setLayoutData(GridDataBuilder.create().span(2, 1).hint(420, SWT.DEFAULT).build());
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Unlock is the default button, so Enter unlocks.
        createButton(parent, IDialogConstants.HELP_ID, "Reset Key Store...", false);
        createButton(parent, IDialogConstants.OK_ID, "Unlock", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Quit", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // Read before close(), which disposes the field.
            password = passwordText.getTextChars();
        }
        // The button id becomes what prompt() returns, e.g. HELP_ID for reset and CANCEL_ID for
        // quit.
        setReturnCode(buttonId);
        close();
    }
}
