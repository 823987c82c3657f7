/*
 * Starts the main window twice under the same temporary home to check its first state and that its
 * size and position are restored. The first run checks the title, menu bar, banner and Welcome
 * tab, then moves and resizes the shell. The second run reads the same settings and must show
 * those bounds again.
 */
package t3.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.welcome.WelcomeTab;
import t3.utils.FeatureGuard;

class GuiControllerTest {

    @Test
    void startsWithTheWelcomeTabAndRestoresTheWindowAtTheNextStart(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        MainWindowRun.run(controller -> {
            Shell shell = GuiController.getShell();
            assertEquals(FeatureGuard.getName(), shell.getText());
            assertNotNull(shell.getMenuBar());
            assertNotNull(controller.getBanner());
            CTabItem selected = controller.getTabFolder().getSelection();
            assertEquals("Welcome", selected.getText());
            assertInstanceOf(WelcomeTab.class, selected.getControl());
            // These bounds must be saved by the end of this run, because the second run expects
            // them.
            shell.setBounds(40, 30, 900, 650);
        });

        MainWindowRun.run(controller -> {
            Shell shell = GuiController.getShell();
            assertEquals(new Point(900, 650), shell.getSize());
            assertEquals(new Point(40, 30), shell.getLocation());
            assertInstanceOf(WelcomeTab.class, controller.getTabFolder().getSelection().getControl());
        });
    }
}
