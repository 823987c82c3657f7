package t3.utils.impex.core.target;

import app.utils.document.KeyedDocument;
import t3.utils.impex.core.TransferException;

/**
 * Where the documents of a transfer go: prepared once, given each document, finished, closed.
 */
public interface TransferEngine {
    void prepare() throws TransferException;

    /**
     * May hold the document back and write it later, at the latest in finish().
     */
    void transfer(KeyedDocument document, ProgressListener listener) throws TransferException;

    /**
     * Writes what is still held back.
     */
    void finish(ProgressListener listener) throws TransferException;

    /**
     * Documents still held back are dropped without being written.
     */
    void close() throws Exception;

    /**
     * What the user should know about the finished transfer, or null.
     */
    String getMessage();
}
