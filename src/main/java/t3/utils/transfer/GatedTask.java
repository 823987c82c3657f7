/*
 * Holds a TransferTask back until release is called, then runs it on the thread that called run;
 * every other TransferTask method goes straight to the delegate.
 */
package t3.utils.transfer;

import t3.eldanex.gui.DataPanel;
import t3.utils.docsview.TransferTask;

public class GatedTask implements TransferTask {
    private final DataPanel docsView;
    private final Object lock = new Object();
    private final TransferTask delegate;
    /**
     * While true, run waits; release sets it false and wakes any waiting threads, and nothing sets
     * it back.
     */
    private volatile boolean gateOpen = true;

    public GatedTask(TransferTask delegate,DataPanel view) {
        docsView = view;
        this.delegate = delegate;
    }

    public void release() {
        synchronized (lock) {
            gateOpen = false;
            lock.notifyAll();
        }
    }
    @Override
    public void run() {
        synchronized (lock) {
            // The loop re-checks the flag after each wake-up; an interrupt while waiting becomes a
            // RuntimeException, and the delegate never runs.
            while (gateOpen) {
                try {
                    lock.wait(); // blocks here
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // The delegate runs outside the lock, so release is not blocked for the length of the
        // transfer.
        delegate.run();
    }

    @Override
    public boolean isStarted() {
        return delegate.isStarted();
    }
    @Override
    public boolean isFinished() {
        return delegate.isFinished();
    }
    @Override
    public void cancel() {
        delegate.cancel();
    }
    @Override
    public long getSourceSize() {
        return delegate.getSourceSize();
    }
    @Override
    public long getTransferred() {
        return delegate.getTransferred();
    }

    public DataPanel getDocsView() {
        return docsView;
    }
}
