package app.sharing.folder;

/**
 * What goes into a shared folder for a chosen resource: the resource itself, which then leaves
 * this machine's own resources, or a copy, which leaves the original where it is.
 */
public enum CopyOperation {
    /**
     * Shown for every resource whose operation was never changed.
     */
    DO_NOT_COPY("Share it"),
    COPY("Share a copy");

    private final String text;

    CopyOperation(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
