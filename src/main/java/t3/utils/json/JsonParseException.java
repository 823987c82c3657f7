package t3.utils.json;

/**
 * Text that could not be read as the JSON that was expected.
 */
public class JsonParseException extends Exception {
    /**
     * The message shows the text that failed, and the cause holds the parser's error.
     */
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
