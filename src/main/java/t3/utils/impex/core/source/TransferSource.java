package t3.utils.impex.core.source;

import java.util.function.Consumer;

/**
 * Where the documents of a transfer come from.
 */
public interface TransferSource {
    /**
     * Receives what the source is doing, e.g. "Counting documents...".
     */
    void setStatusConsumer(Consumer<String> statusConsumer);

    /**
     * The number of documents the transfer will read; may take a while.
     */
    long computeSize();

    /**
     * Starts the read; close() releases what it holds.
     */
    DocumentIterator documents();

    /**
     * The source as the user knows it, e.g. "shop.items".
     */
    String getDisplayString();

    /**
     * Must work whether or not documents() was called.
     */
    void close();
}
