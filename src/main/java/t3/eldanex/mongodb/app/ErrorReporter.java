package t3.eldanex.mongodb.app;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.GuiController;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Runs work whose failure is reported to the user instead of breaking the caller.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    /**
     * Runs the work on the calling thread; a failure is logged and shown over the main window.
     */
    public static void runSafely(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            Logger.error(e, "Unexpected error");
            MessageDialogs.showError(GuiController.getShell(), "Unexpected error", e);
        }
    }
}
