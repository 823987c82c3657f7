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
        return StringUtils.isNotBlank(error.getMessage()) ? error.getMessage() : error.getClass().getSimpleName();
    }
}
