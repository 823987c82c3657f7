package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import java.util.LinkedHashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.settings.AppSettings;

/**
 * The program's message boxes.
 */
public final class MessageDialogs {
    private MessageDialogs() {
    }

    public static void showInfo(Shell shell, String title, String message) {
        MessageDialog.openInformation(shell, title, message);
    }

    public static void showError(Shell shell, String title, String message) {
        MessageDialog.openError(shell, title, message);
    }

    /**
     * Shows the message with the error's own text below it; the error is logged.
     */
    public static void showError(Shell shell, String title, String message, Throwable error) {
        // The message is logged as given, before the error's text is added to it.
        Logger.error(error, message);
        showError(shell, title, message + "\n\n" + describe(error));
    }

    public static void showError(Shell shell, String title, Throwable error) {
        Logger.error(error, title);
        showError(shell, title, describe(error));
    }

    /**
     * @return whether the user answered OK
     */
    public static boolean confirm(Shell shell, String title, String message) {
        return MessageDialog.openConfirm(shell, title, message);
    }

    /**
     * Like {@link #confirm(Shell, String, String)}, with the OK button labelled okLabel.
     */
    public static boolean confirm(Shell shell, String title, String message, String okLabel) {
        // Button 0 is OK and the default, so any other result, including closing the window, gives
        // false.
        return new MessageDialog(shell, title, null, message, MessageDialog.CONFIRM, 0, okLabel,
                IDialogConstants.CANCEL_LABEL).open() == 0;
    }

    /**
     * Asks with the labels as buttons. With a toggle key, the user may tick "Don't ask again": the
     * answer is then kept in the settings under the key and given at once the next times.
     *
     * @return the index of the label chosen; cancelIndex when the dialog was closed
     */
    public static int showQuestion(Shell shell, String title, String message, int kind, String toggleKey, String[] labels,
            int defaultIndex, int cancelIndex) {
        AppSettings settings = AppSettings.getInstance();
        String kept = toggleKey == null ? "" : settings.getValue(toggleKey);
        if (!kept.isEmpty()) {
            // A kept answer is the label index stored below and is returned without showing the
            // dialog.
            return Integer.parseInt(kept);
        }
        // Insertion order keeps the buttons in label order. Duplicate labels collapse into one
        // button that returns the later index.
        LinkedHashMap<String, Integer> buttons = new LinkedHashMap<>();
        for (int i = 0; i < labels.length; i++) {
            buttons.put(labels[i], i);
        }
        MessageDialogWithToggle dialog = new MessageDialogWithToggle(shell, title, null, message, kind, buttons, defaultIndex,
                toggleKey == null ? null : "Don't ask again", false);
        int result = dialog.open();
        // Codes outside the label indexes, such as closing the window, count as cancel.
        if (result < 0 || result >= labels.length) {
            return cancelIndex;
        }
        // Only a chosen label is ever kept, because a cancel has already returned above.
        if (toggleKey != null && dialog.getToggleState()) {
            settings.setValue(toggleKey, Integer.toString(result));
            settings.save();
        }
        return result;
    }

    public static DialogOptions options() {
        return new DialogOptions();
    }

    /**
     * Shows the message with the options' kind, under the options' heading when there is one.
     */
    public static void open(Shell shell, String title, String message, DialogOptions options) {
        // With heading "Failed" and message "Try again", the text is "Failed", a blank line, then
        // "Try again".
        String text = options.getHeading() == null ? message : options.getHeading() + "\n\n" + message;
        // There is only an OK button, so the result is not used.
        new MessageDialog(shell, title, null, text, options.getType().getKind(), 0, IDialogConstants.OK_LABEL).open();
    }

    private static String describe(Throwable error) {
        String message = error.getMessage();
        // Falls back to the class name when the message is null or blank.
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }
}
