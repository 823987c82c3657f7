/*
 * Wraps another TransferListener and forwards each callback to it until cancel is called; after
 * that, every callback is dropped without reaching the delegate. The flag is volatile, so a cancel
 * made on one thread is seen by the thread that delivers the callbacks.
 */
package t3.utils.transfer;

/**
 * A wrapper that renders TransferListener instances cancellable.
 */
public class CancellableListener implements TransferListener {
    private final TransferListener delegate;
    /**
     * Only cancel writes this flag and nothing resets it, so cancellation is one-way for this
     * wrapper.
     */
    private volatile boolean cancelled = false;
    public void cancel() {
        cancelled = true;
    }
    public CancellableListener(TransferListener delegate){
        this.delegate=delegate;
    }
    @Override
    public void complete(TransferStatus status) {
        if (!cancelled) {
            delegate.complete(status);
        }
    }
    @Override
    public void aborted(TransferStatus status) {
        if (!cancelled) {
            delegate.aborted(status);
        }
    }
    @Override
    public void fail(TransferStatus status, String reason) {
        if (!cancelled) {
            delegate.fail(status,reason);
        }
    }
    @Override
    public void fail(TransferStatus status, Throwable failure) {
        if (!cancelled) {
            delegate.fail(status, failure);
        }
    }
    @Override
    public void onStatus(String status) {
        if (!cancelled) {
            delegate.onStatus(status);
        }
    }
    @Override
    public void onProgress(long num, long size) {
        if (!cancelled) {
            delegate.onProgress(num, size);
        }
    }
}
