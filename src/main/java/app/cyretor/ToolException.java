/*
 * Unchecked exception for tool failures; its three constructors pass the message and cause to
 * RuntimeException.
 */
package app.cyretor;

public class ToolException extends RuntimeException {
    public ToolException(String message) {
        super(message);
    }

    public ToolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ToolException(Throwable cause) {
        super(cause);
    }
}
