package t3.bundled;

/**
 * Anchor of the programs bundled as resources under t3/bundled/ (database tools and shells).
 */
public final class BundledToolsContext {
    /**
     * Not instantiable; the class serves only as an anchor for resources.
     */
    private BundledToolsContext() {
    }
}
