package t3.utils.impex.core.source;

import app.utils.document.KeyedDocument;

/**
 * The documents of a source, read one by one.
 */
public interface DocumentIterator {
    boolean hasNext();

    /**
     * Each document read adds one to getPosition().
     */
    KeyedDocument next();

    /**
     * How many documents have been read so far.
     */
    long getPosition();
}
