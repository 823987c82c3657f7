package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The questions asked about saved queries.
 */
public final class QueryDialogs {
    private QueryDialogs() {
    }

    /**
     * Asks whether the changes to the query are saved before its editor closes; closing the
     * question cancels.
     */
    public static SaveChoice askSave(Shell shell, String kind, String name) {
        int answer = new MessageDialog(shell, "Unsaved Changes", null,
                String.format("The %s \"%s\" has unsaved changes. Save them?", kind, name), MessageDialog.QUESTION, 0,
                "&Save", "Do&n't Save", IDialogConstants.CANCEL_LABEL).open();
        // 0 is Save and 1 is Don't Save; Cancel and closing the window both give CANCEL.
        return answer == 0 ? SaveChoice.SAVE_AS_QUERY : answer == 1 ? SaveChoice.DONT_SAVE : SaveChoice.CANCEL;
    }
}
