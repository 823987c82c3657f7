/*
 * Checked exception for server descriptions whose message falls back to a description of the cause
 * when it is blank.
 */
package app.utils.connman.server;

import org.apache.commons.lang3.StringUtils;

import t3.utils.ErrorText;

public class ServerDescriptionException extends Exception {

    public ServerDescriptionException(String message) {
        super(message);
    }

    public ServerDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getMessage() {
        String text = super.getMessage();

        if (StringUtils.isBlank(text)) {
            final Throwable cause = this.getCause();
            text = ErrorText.describe(cause);
        }

        // With neither a message nor a describable cause, callers still get a fixed text rather
        // than null or blanks.
        return StringUtils.isNotBlank(text) ? text : "Unknown error";
    }


}
