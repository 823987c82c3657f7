/*
 * Discards complete, aborted and fail, and inherits the interface's empty onStatus and onProgress.
 */
package t3.utils.transfer;

class NoOpListener implements TransferListener{
    @Override
    public void complete(TransferStatus status) {
    }

    @Override
    public void aborted(TransferStatus status) {
    }
    @Override
    public void fail(TransferStatus status,Throwable failure){
    }

}
