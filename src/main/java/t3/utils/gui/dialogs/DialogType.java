package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * The kinds of message box, each with its icon.
 */
public enum DialogType {
    INFORMATION(MessageDialog.INFORMATION),
    WARNING(MessageDialog.WARNING);

    /**
     * This is the MessageDialog kind constant, which picks the icon.
     */
    private final int kind;

    DialogType(int kind) {
        this.kind = kind;
    }

    int getKind() {
        return kind;
    }
}
