/*
 * Receives a transfer's status text, progress and final outcome; only complete, aborted and the
 * Throwable form of fail must be implemented.
 */
package t3.utils.transfer;

public interface TransferListener {
    void complete(TransferStatus status);
    void aborted(TransferStatus status);
    /**
     * The String form wraps the reason in a new Exception and forwards it to the Throwable form.
     */
    default void fail(TransferStatus status,String reason){
        fail(status,new Exception(reason));
    }
    void fail(TransferStatus status,Throwable failure);
    default void onStatus(String status){}    // no-op
    default void onProgress(long num,long size){}
    /**
     * A shared instance that DataTransferTask compares by identity in setCallbacks.
     */
    TransferListener noOp =new NoOpListener();
}
