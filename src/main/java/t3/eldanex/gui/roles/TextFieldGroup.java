package t3.eldanex.gui.roles;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.WidgetFactory;

/**
 * The password of a user, with a button that shows it in plain text. For a user that exists, the
 * password stays untouched until "Change password" is ticked.
 */
public class TextFieldGroup extends Composite {
    /**
     * The password field is the only entry added here.
     */
    final List<Text> textFields = new ArrayList<>();
    private final Text password;

    /**
     * @param scrolled the scrolled area the group is shown in
     */
    public TextFieldGroup(Composite parent, ScrolledComposite scrolled, boolean newUser) {
        super(parent, SWT.NONE);
        // Three columns: label, text field and the show button; the checkbox spans all three.
        setLayout(LayoutBuilder.create().numColumns(3).margins(0, 0, 0, 0).build());
        Button changeButton = null;
        if (!newUser) {
            changeButton = new Button(this, SWT.CHECK);
            changeButton.setText("Change password");
            changeButton.setLayoutData(GridDataBuilder.create().span(3, 1).build());
        }
        new Label(this, SWT.NONE).setText("Password:");
        password = new Text(this, SWT.BORDER | SWT.PASSWORD);
        password.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        textFields.add(password);
        // Taken before any change, so hiding the text again restores the echo character the field
        // started with.
        char echoChar = password.getEchoChar();
        ToolBar toolBar = (ToolBar) WidgetFactory.toolBarFactory.createWidget(this);
        ToolItem show = new ToolItem(toolBar, SWT.CHECK);
        show.setImage(IconRegistry.getImage(IconType.ShowPassword));
        show.setToolTipText("Show password");
        show.addListener(SWT.Selection, event -> {
            // An echo character of 0 shows the text in plain; the icon switches to match.
            password.setEchoChar(show.getSelection() ? (char) 0 : echoChar);
            show.setImage(IconRegistry.getImage(show.getSelection() ? IconType.HidePassword : IconType.ShowPassword));
        });
        // Only for an existing user: the field and its button start disabled until the box is
        // ticked.
        if (changeButton != null) {
            password.setEnabled(false);
            toolBar.setEnabled(false);
            changeButton.addSelectionListener(new EnableFieldsListener(this, changeButton, password, toolBar, scrolled));
        }
    }

    /**
     * The password typed; empty when it stays as it is.
     */
    public String getPassword() {
        return password.getText();
    }
}
