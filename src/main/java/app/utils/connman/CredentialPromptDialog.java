/*
 * Builds a JFace dialog whose fields depend on the AuthPromptType, with a user field for every
 * type except CLIENT_CERTIFICATE. okPressed copies the typed text into fields before the dialog
 * closes. Callers read the getters after open returns, and after a cancel they see the initial
 * user name and an empty password.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.AuthPromptType;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Asks for the sign-in of a connection that has not saved it.
 */
class CredentialPromptDialog extends Dialog {
    private final String title;
    private final String message;
    private final AuthPromptType type;
    /**
     * Starts as the caller's value and must not be null, since it is shown in the field and
     * checked with isEmpty; OK overwrites it.
     */
    private String username;
    /**
     * Stays "" unless OK is pressed.
     */
    private String password = "";
    private Text userText;
    private Text passwordText;

    CredentialPromptDialog(Shell parent, String title, String message, AuthPromptType type, String username) {
        super(parent);
        this.title = title;
        this.message = message;
        this.type = type;
        this.username = username;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        // Two columns, label and field; the message row spans both.
        area.setLayout(LayoutBuilder.create().numColumns(2).margins(10, 10, 10, 10).build());
        final Label text = new Label(area, SWT.WRAP);
        text.setText(message);
        text.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        // A client-certificate prompt has no user field, so userText stays null and only the
        // second field is shown.
        if (type != AuthPromptType.CLIENT_CERTIFICATE) {
            // For MONGODB_AWS, the same two fields ask for the access key ID and the secret access
            // key.
            new Label(area, SWT.NONE).setText(type == AuthPromptType.MONGODB_AWS ? "Access key ID:" : "User name:");
            userText = new Text(area, SWT.BORDER);
            userText.setText(username);
            userText.setLayoutData(GridDataBuilder.create().grab(true, false).hint(250, SWT.DEFAULT).build());
        }
        new Label(area, SWT.NONE).setText(type == AuthPromptType.MONGODB_AWS ? "Secret access key:" : "Password:");
        passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
        // Focus then goes to the user field when it is shown and empty, and otherwise to the
        // password field.
        passwordText.setLayoutData(GridDataBuilder.create().grab(true, false).hint(250, SWT.DEFAULT).build());
        (userText != null && username.isEmpty() ? userText : passwordText).setFocus();
        return area;
    }

    @Override
    protected void okPressed() {
        // Skipped for the client-certificate prompt, whose user name stays as given.
        if (userText != null) {
            username = userText.getText();
        }
        // Read before super.okPressed, which closes the dialog and disposes the Text widgets.
        password = passwordText.getText();
        super.okPressed();
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }
}
