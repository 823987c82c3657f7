package t3.utils.docsview;

/**
 * A transfer of documents that runs once on its own thread and can be watched and cancelled from
 * another.
 */
public interface TransferTask extends Runnable {
    boolean isStarted();

    boolean isFinished();

    void cancel();

    /**
     * The number of documents the source holds; negative while it is not known yet.
     */
    long getSourceSize();

    /**
     * Documents moved so far; compare it with getSourceSize only once that is non-negative.
     */
    long getTransferred();
}
