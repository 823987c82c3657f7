package t3.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Readable text for an error, for messages shown to the user.
 */
public final class ErrorText {

    private ErrorText() {
    }

    /**
     * The error's own message, else its type's name; empty for no error.
     */
    public static String describe(Throwable error) {
        if (error == null) {
            return "";
        }
        // A blank message counts as none. An exception whose message is " " is shown by its type
        // name, for example "IOException".
        return StringUtils.isNotBlank(error.getMessage()) ? error.getMessage() : error.getClass().getSimpleName();
    }

    /**
     * The text followed by the error's description, e.g. "Failed to insert: x (duplicate key)".
     */
    public static String format(String text, Throwable error) {
        // For a null error the text is returned unchanged.
        return error == null ? text : text + " (" + describe(error) + ")";
    }
}
