package t3.utils.widgets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Helpers for the system dialogs.
 */
final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Runs the dialog code, or gives the fallback when the shell is gone or the dialog fails.
     */
    static <T> T run(Shell shell, Supplier<T> dialog, T fallback) {
        // A null or disposed shell gives the fallback without running the dialog at all.
        if (FutureUtils.isDisposed(shell)) {
            return fallback;
        }
        try {
            return dialog.get();
        } catch (RuntimeException e) {
            Logger.error(e, "Dialog failed");
            return fallback;
        }
    }

    static List<File> getSelectedFiles(FileDialog dialog) {
        List<File> files = new ArrayList<>();
        for (String name : dialog.getFileNames()) {
            // Each name is resolved against the dialog's filter path.
            files.add(new File(dialog.getFilterPath(), name));
        }
        return files;
    }
}
