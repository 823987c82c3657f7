/*
 * Builds one radio group for the shell and one for each name in TOOLS, each with the current
 * choice selected and any user-given path filled in, plus a Quickstart checkbox. A button's index
 * stands for an enum ordinal. createDialogArea turns the active kind into an index, and okPressed
 * turns the chosen index back into a kind through values(), so the button order and the enum order
 * must stay the same. Only OK writes anything: it saves the shell and tool choices to Settings and
 * the checkbox to AppSettings, then closes the dialog.
 */
package t3.utils.settings;

import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.executable.Tool;
import t3.utils.executable.ToolFactory;
import t3.utils.executable.ToolLocation;
import t3.utils.shell.ConnectionType;
import t3.utils.shell.ConnectionTypes;
import t3.utils.shell.MongoDriverKind;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Edit > Preferences: where the shell and the database tools are taken from, bundled with the
 * program, found on the PATH, or at a path the user gives; and whether the tutorial (the Quickstart
 * page) shows at start.
 */
public class PreferencesDialog extends Dialog {
    private static final String[] TOOLS = { "mongodump", "mongorestore" };

    private final Settings settings = Settings.getInstance();
    private final MongoSettings mongoSettings = new MongoSettings(settings);
    private final ShellSettings shellSettings = new ShellSettings(settings);
    private Choice shellChoice;
    /**
     * Indexed like TOOLS: toolChoices[i] holds the choice for TOOLS[i].
     */
    private final Choice[] toolChoices = new Choice[TOOLS.length];
    private Button quickstart;

    public PreferencesDialog(Shell parent) {
        super(parent);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Preferences");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().margins(10, 10, 10, 10).build());
        ConnectionType shell = mongoSettings.getMongoType();
        ConnectionType userShell = mongoSettings.getTypeFor(MongoDriverKind.USER_SPECIFIED);
        // The path field is filled from the user-specified entry whenever that entry really is of
        // that kind, even while bundled or on PATH is active, so the earlier path is still there
        // if the user switches back.
        shellChoice = new Choice(area, "Shell (mongo)", ConnectionTypes.isBundledAvailable(), shell.getKind().ordinal(),
                userShell.getKind() == MongoDriverKind.USER_SPECIFIED ? userShell.getPath() : "");
        for (int i = 0; i < TOOLS.length; i++) {
            Tool tool = shellSettings.getTool(TOOLS[i]);
            Tool userTool = shellSettings.getTypeFor(TOOLS[i], ToolLocation.USER_SPECIFIED);
            toolChoices[i] = new Choice(area, "Database tool (" + TOOLS[i] + ")", ToolFactory.isBundledAvailable(TOOLS[i]),
                    tool.getLocation().ordinal(), userTool.getLocation() == ToolLocation.USER_SPECIFIED ? userTool.getPath() : "");
        }
        Group online = new Group(area, SWT.NONE);
        online.setText("Online");
        online.setLayout(LayoutBuilder.create().build());
        online.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        quickstart = new Button(online, SWT.CHECK);
        quickstart.setText("Enable Quickstart page");
        // The setting stores "don't show again", so the checkbox shows its inverse.
        quickstart.setSelection(!AppSettings.getInstance().isTutorialDontShowAgain());
        return area;
    }

    @Override
    protected void okPressed() {
        // Turns the button index back into a kind; for example, the second button (On PATH) gives
        // values()[1].
        MongoDriverKind kind = MongoDriverKind.values()[shellChoice.getSelection()];
        mongoSettings.saveType(kind == MongoDriverKind.BUNDLED ? ConnectionTypes.defaultBundledShell()
                : kind == MongoDriverKind.ON_PATH ? ConnectionTypes.onPathShell()
                : ConnectionTypes.userSpecifiedShell(shellChoice.getPath()), true);
        for (int i = 0; i < TOOLS.length; i++) {
            ToolLocation location = ToolLocation.values()[toolChoices[i].getSelection()];
            shellSettings.saveType(location == ToolLocation.BUNDLED ? ToolFactory.bundled(TOOLS[i])
                    : location == ToolLocation.ON_PATH ? ToolFactory.onPath(TOOLS[i])
                    : ToolFactory.userSpecified(TOOLS[i], toolChoices[i].getPath()), true);
        }
        settings.save();
        // Inverted back before storing; AppSettings is saved on its own, after Settings.
        AppSettings.getInstance().setTutorialDontShowAgain(!quickstart.getSelection());
        AppSettings.getInstance().save();
        super.okPressed();
    }

    /**
     * One program's choice: bundled, on the PATH, or an executable the user picks; in the order of
     * the location enums.
     */
    private static final class Choice {
        private final Button[] buttons = new Button[3];
        private final Text pathText;

        Choice(Composite parent, String title, boolean bundledAvailable, int selection, String path) {
            Group group = new Group(parent, SWT.NONE);
            group.setText(title);
            group.setLayout(LayoutBuilder.create().numColumns(3).build());
            group.setLayoutData(GridDataBuilder.create().grab(true, false).build());
            // A label's index matches its button's index: 0 is bundled, 1 is on PATH, 2 is an
            // executable with the path field.
            String[] labels = { bundledAvailable ? "Bundled" : "Bundled (not included)", "On PATH", "Executable:" };
            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new Button(group, SWT.RADIO);
                buttons[i].setText(labels[i]);
                // Only the button at the given index starts selected. An index outside 0 to 2
                // selects none, and getSelection then reports 0.
                buttons[i].setSelection(i == selection);
                // The first two buttons span all three columns, each on its own row; the third
                // shares its row with the path field and Browse.
                buttons[i].setLayoutData(GridDataBuilder.create().span(i < 2 ? 3 : 1, 1).build());
            }
            // With no bundled program and a location on PATH, the Bundled button is greyed out; if
            // Bundled is already the active choice, it stays enabled.
            buttons[0].setEnabled(bundledAvailable || selection == 0);
            pathText = new Text(group, SWT.BORDER);
            pathText.setText(path);
            pathText.setLayoutData(GridDataBuilder.create().grab(true, false).hint(300, SWT.DEFAULT).build());
            Button browse = new Button(group, SWT.PUSH);
            browse.setText("Browse...");
            browse.addListener(SWT.Selection, event -> {
                FileDialog dialog = new FileDialog(group.getShell(), SWT.OPEN);
                dialog.setFileName(pathText.getText());
                // open returns null when the user cancels, which leaves the field and the buttons
                // as they were.
                Optional.ofNullable(dialog.open()).ifPresent(file -> {
                    pathText.setText(file);
                    // In SWT, setting a radio button's selection from code does not clear the
                    // other buttons, so each one is set, leaving only Executable selected.
                    for (int i = 0; i < buttons.length; i++) {
                        buttons[i].setSelection(i == 2);
                    }
                });
            });
        }

        int getSelection() {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].getSelection()) {
                    return i;
                }
            }
            // When no button is selected, the method falls back to index 0, the bundled choice.
            return 0;
        }

        String getPath() {
            // Trimmed, so stray spaces from typing or pasting do not end up in the saved path.
            return pathText.getText().trim();
        }
    }
}
