package t3.utils.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.GuiController;
import t3.utils.settings.AppSettings;

class TutorialPageTest {

    private static void pumpUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!Display.getDefault().readAndDispatch()) {
                Display.getDefault().sleep();
            }
        }
    }

    private static MenuItem item(MenuItem[] items, String text) {
        return Arrays.stream(items).filter(i -> i.getText().equals(text)).findFirst().get();
    }

    /**
     * Opens Help > Tutorial and waits until the page shows its content.
     */
    private static Browser openTutorial() {
        MenuItem help = item(GuiController.getShell().getMenuBar().getItems(), "&Help");
        item(help.getMenu().getItems(), "&Tutorial").notifyListeners(SWT.Selection, null);
        Shell window = GuiController.getShell().getShells()[0];
        assertEquals("Tutorial", window.getText());
        Browser browser = (Browser) ((TutorialPage) window.getChildren()[0]).getChildren()[0];
        pumpUntil(() -> "Close".equals(browser.evaluate("return window.$ ? $('#getstarted').text() : null;")));
        return browser;
    }

    @Test
    void theTutorialPageClosesOnGetStartedAndKeepsTheDontShowAgainChoice(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        Display.getDefault().asyncExec(() -> {
            try {
                Browser browser = openTutorial();
                assertEquals("Getting started", browser.evaluate("return $('#title').text();"));
                assertTrue((Double) browser.evaluate("return $('#steps li').length;") > 1);
                assertEquals(true, browser.evaluate("return $('#dont-show-again').prop('checked');"));
                browser.execute("$('#dont-show-again').click();");
                browser.execute("$('#getstarted').click();");
                pumpUntil(browser::isDisposed);
                assertFalse(AppSettings.getInstance().isTutorialDontShowAgain());

                browser = openTutorial();
                browser.execute("$('#getstarted').click();");
                pumpUntil(browser::isDisposed);
                assertTrue(AppSettings.getInstance().isTutorialDontShowAgain());
            } finally {
                GuiController.getShell().close();
            }
        });
        GuiController.main(new String[0]);
    }
}
