package t3.utils.gui;

/**
 * Told each time a text is changed.
 */
@FunctionalInterface
public interface TextChangeListener {
    /**
     * Takes no arguments; the listener reads the text itself.
     */
    void textChanged();
}
