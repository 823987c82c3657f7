/*
 * Runs the main window twice, with user.home pointed at a temporary directory and the
 * don't-show-again flag first cleared. In the first run it checks that the tutorial opens at
 * start, that closing it after unticking the box leaves the flag false, and that reopening it from
 * Help > Tutorial and closing it with the box ticked sets the flag. The second run checks that no
 * child shell opens at start. The tutorial helper finds the tutorial window, reaches its Browser,
 * and waits until the page script has rendered the close button.
 */
package t3.utils.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.choose;
import static t3.eldanex.gui.ShellDriver.waitUntil;

import java.nio.file.Path;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.MainWindowRun;
import t3.utils.settings.AppSettings;

class TutorialPageTest {

    /**
     * Waits until the open tutorial shows its content.
     */
    private static Browser tutorial() {
        // The tutorial is expected to be the first shell owned by the main shell.
        Shell window = GuiController.getShell().getShells()[0];
        assertEquals("Tutorial", window.getText());
        // The Browser is the first child of the TutorialPage, which is itself the first child of
        // the window.
        Browser browser = (Browser) ((TutorialPage) window.getChildren()[0]).getChildren()[0];
        // The script returns null while $ is not yet defined, so polling before the page has
        // loaded does not raise a script error.
        waitUntil(20_000, () -> "Close".equals(browser.evaluate("return window.$ ? $('#getstarted').text() : null;")));
        return browser;
    }

    @Test
    void theTutorialShowsAtStartUntilItIsClosedWithDontShowAgain(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        AppSettings.getInstance().setTutorialDontShowAgain(false);
        MainWindowRun.run(gui -> {
            Browser browser = tutorial();
            assertEquals("Getting started", browser.evaluate("return $('#title').text();"));
            // The browser returns script numbers as Double.
            assertTrue((Double) browser.evaluate("return $('#steps li').length;") > 1);
            assertEquals(true, browser.evaluate("return $('#dont-show-again').prop('checked');"));
            // The box starts ticked, so this click unticks it.
            browser.execute("$('#dont-show-again').click();");
            browser.execute("$('#getstarted').click();");
            // Closing the tutorial disposes the browser inside it.
            waitUntil(20_000, browser::isDisposed);
            assertFalse(AppSettings.getInstance().isTutorialDontShowAgain());

            choose(GuiController.getShell().getMenuBar(), "&Help", "&Tutorial");
            browser = tutorial();
            browser.execute("$('#getstarted').click();");
            waitUntil(20_000, browser::isDisposed);
            // The box was left ticked this time, so closing the tutorial sets the flag.
            assertTrue(AppSettings.getInstance().isTutorialDontShowAgain());
        });
        MainWindowRun.run(gui -> assertEquals(0, GuiController.getShell().getShells().length));
    }
}
