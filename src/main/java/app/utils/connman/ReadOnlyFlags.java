/*
 * Wraps one boolean in one of two shared instances, so of never allocates and flags with the same
 * value are the same object.
 */
package app.utils.connman;

/**
 * Whether a connection is to be opened read-only.
 */
public final class ReadOnlyFlags {
    private static final ReadOnlyFlags READ_ONLY = new ReadOnlyFlags(true);
    private static final ReadOnlyFlags WRITABLE = new ReadOnlyFlags(false);

    private final boolean readOnly;

    private ReadOnlyFlags(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public static ReadOnlyFlags of(boolean readOnly) {
        return readOnly ? READ_ONLY : WRITABLE;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
