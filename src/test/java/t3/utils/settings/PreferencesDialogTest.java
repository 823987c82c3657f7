/*
 * Runs the main window end to end and opens Preferences through the first item of the Edit menu. A
 * task queued on the display then picks a user-specified mongodump executable, sets the shell to
 * On PATH, ticks Enable Quickstart page and presses OK. Once the window run has returned, the test
 * checks the resolved tool, the active shell, the keys stored in settings.zip and the tutorial
 * flag. The helpers find a group by its title anywhere below a composite, select one button in a
 * group after clearing all the others, and list descendants depth-first with each parent before
 * its children.
 */
package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.button;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.AppDirectories;
import t3.utils.executable.Tool;
import t3.utils.executable.ToolFactory;
import t3.utils.executable.ToolLocation;
import t3.utils.shell.ConnectionTypes;
import t3.utils.shell.MongoDriverKind;

class PreferencesDialogTest {

    @Test
    void theToolsAndTheShellChosenInThePreferencesAreKeptAndResolved(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        // An empty file is enough, because only the path is resolved and stored.
        Path dumpTool = Files.createFile(home.resolve("mongodump"));
        // With the flag set, no tutorial opens over the main window at start.
        AppSettings.getInstance().setTutorialDontShowAgain(true);
        MainWindowRun.run(gui -> {
            // The task is queued here but only runs when events are dispatched, which happens
            // inside the dialog's own loop after the menu item below has opened it, so the
            // Preferences shell can already be found.
            Display.getDefault().asyncExec(() -> {
                Shell shell = Arrays.stream(Display.getDefault().getShells()).filter(open -> open.getData() instanceof PreferencesDialog)
                        .findFirst().orElseThrow();
                Group dump = group(shell, "Database tool (mongodump)");
                select(dump, "Executable:");
                ((Text) children(dump).stream().filter(Text.class::isInstance).findFirst().orElseThrow()).setText(dumpTool.toString());
                select(group(shell, "Shell (mongo)"), "On PATH");
                // Ticking this box is expected to clear the flag set at start, as the last
                // assertion checks.
                button(group(shell, "Online"), "Enable Quickstart page").setSelection(true);
                button(shell, "OK").notifyListeners(SWT.Selection, null);
            });
            MenuItem edit = Arrays.stream(GuiController.getShell().getMenuBar().getItems()).filter(item -> item.getText().equals("&Edit"))
                    .findFirst().orElseThrow();
            // The first item of the Edit menu opens the Preferences dialog.
            edit.getMenu().getItem(0).notifyListeners(SWT.Selection, null);
        });

        Tool tool = ToolFactory.resolveTool("mongodump");
        assertEquals(ToolLocation.USER_SPECIFIED, tool.getLocation());
        assertEquals(dumpTool.toString(), tool.resolveExecutable());
        assertEquals(MongoDriverKind.ON_PATH, ConnectionTypes.getActiveShell().getKind());
        // settings.zip is read back into a map of property keys to values.
        Map<String, String> saved = PropertiesArchive.read(AppDirectories.getFile("settings.zip"));
        assertEquals("user_specified", saved.get("type.mongodump"));
        // Only the part after the last "|" is checked against the tool path; the full map is shown
        // if the check fails.
        assertTrue(saved.get("value.mongodump:user_specified").endsWith("|" + dumpTool), saved.toString());
        assertEquals("on_path", saved.get("type.mongo"));
        assertFalse(AppSettings.getInstance().isTutorialDontShowAgain());
    }

    private static Group group(Composite parent, String title) {
        return (Group) children(parent).stream().filter(c -> c instanceof Group && ((Group) c).getText().equals(title)).findFirst()
                .orElseThrow();
    }

    private static void select(Group group, String text) {
        // Every Button in the group is cleared, not only the radios, before the one with the given
        // text is selected.
        children(group).stream().filter(Button.class::isInstance).forEach(radio -> ((Button) radio).setSelection(false));
        button(group, text).setSelection(true);
    }

    private static List<Control> children(Composite parent) {
        List<Control> all = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            all.add(child);
            if (child instanceof Composite) {
                all.addAll(children((Composite) child));
            }
        }
        return all;
    }
}
