package t3.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.welcome.WelcomeTab;
import t3.utils.FeatureGuard;

class GuiControllerTest {

    /**
     * Runs the program's main, hands the open main window to the check, then closes it.
     */
    private static void runMain(Consumer<GuiController> check) {
        Display.getDefault().asyncExec(() -> {
            try {
                check.accept(GuiController.getInstance());
            } finally {
                GuiController.getShell().close();
            }
        });
        GuiController.main(new String[0]);
    }

    @Test
    void startsWithTheWelcomeTabAndRestoresTheWindowAtTheNextStart(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        runMain(controller -> {
            Shell shell = GuiController.getShell();
            assertEquals(FeatureGuard.getName(), shell.getText());
            assertNotNull(shell.getMenuBar());
            assertNotNull(controller.getBanner());
            CTabItem selected = controller.getTabFolder().getSelection();
            assertEquals("Welcome", selected.getText());
            assertInstanceOf(WelcomeTab.class, selected.getControl());
            shell.setBounds(40, 30, 900, 650);
        });
        assertTrue(home.resolve(".3T/shell-size-position.settings").toFile().exists());

        runMain(controller -> {
            Shell shell = GuiController.getShell();
            assertEquals(new Point(900, 650), shell.getSize());
            assertEquals(new Point(40, 30), shell.getLocation());
            assertInstanceOf(WelcomeTab.class, controller.getTabFolder().getSelection().getControl());
        });
    }
}
