/*
 * Mutable counters for processed documents, warnings and errors, plus a message, filled during one
 * DataTransferTask run and then passed to the listener. The fields have no synchronization.
 */
package t3.utils.transfer;

public class TransferStatus {
    /**
     * Starts empty and is replaced only when the engine returns a non-null message at the end of a
     * run.
     */
    private String message = "";
    private int processed = 0;
    private int warnings = 0;
    private int errors = 0;

    public int getErrors() {
        return errors;
    }

    public int getProcessed() {
        return processed;
    }

    public void addProcessed(int amt) {
        processed += amt;
    }

    public int getWarnings() {
        return warnings;
    }

    public void addError(int amt) {
        errors += amt;
    }
    public void addWarning(int amt) {
        warnings += amt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
