package t3.utils.widgets;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the file choosers: a titled dialog that opens in the folder last chosen from.
 */
public abstract class AbstractFileChooser {
    /**
     * Static, so it is shared by all choosers for the whole run: each opens where the last one
     * left off.
     */
    private static String lastDirectory;

    protected final Shell shell;
    private final String title;

    protected AbstractFileChooser(Shell shell, String title) {
        this.shell = shell;
        this.title = title;
    }

    protected FileDialog createDialog(int style) {
        FileDialog dialog = new FileDialog(shell, style);
        dialog.setText(title);
        // Until a folder has been remembered, the dialog opens in the platform's default folder.
        if (lastDirectory != null) {
            dialog.setFilterPath(lastDirectory);
        }
        return dialog;
    }

    protected void rememberDirectory(String directory) {
        lastDirectory = directory;
    }

    /**
     * The chooser itself, typed as the subclass.
     */
    protected abstract Object thisInstance();
}
