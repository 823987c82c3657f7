package t3.utils.impex.core.target;

/**
 * Told of the documents a target engine could not write as they should be.
 */
public interface ProgressListener {
    /**
     * count is the number of documents in this one report, not a running total.
     */
    void onWarning(int count);

    void onError(int count);
}
