/*
 * Adds the engine's warning and error counts to the TransferStatus shared with
 * DataTransferTask.run, which later passes it to the listener.
 */
package t3.utils.transfer;

import t3.utils.impex.core.target.ProgressListener;

class StatusAdapter implements ProgressListener {
    final TransferStatus status;
    final DataTransferTask owner;

    StatusAdapter(DataTransferTask owner,TransferStatus status) {
        this.owner=owner;
        this.status = status;
    }

    @Override
    public void onWarning(int count) {
        status.addWarning(count);
    }

    @Override
    public void onError(int count) {
        status.addError(count);
    }
}
