package report.docs;

/**
 * Receives progress text.
 */
@FunctionalInterface
public interface TextSetter {
    /**
     * Called with the newest progress text to show.
     */
    void setText(String text);
}
