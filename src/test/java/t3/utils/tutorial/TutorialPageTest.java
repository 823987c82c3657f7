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
     * Opens Help > Tutorial and waits until the page shows its content.
     */
    private static Browser openTutorial() {
        choose(GuiController.getShell().getMenuBar(), "&Help", "&Tutorial");
        Shell window = GuiController.getShell().getShells()[0];
        assertEquals("Tutorial", window.getText());
        Browser browser = (Browser) ((TutorialPage) window.getChildren()[0]).getChildren()[0];
        waitUntil(20_000, () -> "Close".equals(browser.evaluate("return window.$ ? $('#getstarted').text() : null;")));
        return browser;
    }

    @Test
    void theTutorialPageClosesOnGetStartedAndKeepsTheDontShowAgainChoice(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        MainWindowRun.run(gui -> {
            Browser browser = openTutorial();
            assertEquals("Getting started", browser.evaluate("return $('#title').text();"));
            assertTrue((Double) browser.evaluate("return $('#steps li').length;") > 1);
            assertEquals(true, browser.evaluate("return $('#dont-show-again').prop('checked');"));
            browser.execute("$('#dont-show-again').click();");
            browser.execute("$('#getstarted').click();");
            waitUntil(20_000, browser::isDisposed);
            assertFalse(AppSettings.getInstance().isTutorialDontShowAgain());

            browser = openTutorial();
            browser.execute("$('#getstarted').click();");
            waitUntil(20_000, browser::isDisposed);
            assertTrue(AppSettings.getInstance().isTutorialDontShowAgain());
        });
    }
}
