package t3.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

/**
 * Runs the program's main on the test thread, hands the open main window to the check, then closes
 * it.
 */
public final class MainWindowRun {
    private MainWindowRun() {
    }

    public static void run(Consumer<GuiController> check) {
        // This is queued before main runs its event loop, so it runs once the window is open.
        // Closing in finally lets main return even when the check fails.
        Display.getDefault().asyncExec(() -> {
            try {
                check.accept(GuiController.getInstance());
            } finally {
                GuiController.getShell().close();
            }
        });
        // Returns only after the shell has closed.
        GuiController.main(new String[0]);
    }
}
