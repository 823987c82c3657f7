package t3.utils.export.source;

/**
 * The kinds of place data is read from; stored by name.
 */
public enum SourceType {
    /**
     * Stored by name, so renaming it breaks the sources saved before.
     */
    CONNECTION
}
