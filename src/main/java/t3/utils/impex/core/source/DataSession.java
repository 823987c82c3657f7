/*
 * Serves the documents of a query on an open connection as a transfer source. computeSize reports
 * a status, then returns either the query's exact count or the collection's estimated count.
 * documents reports a status, opens the query and wraps its cursor in an iterator that converts
 * each document and counts those handed out. The cursor is kept in a field shared with close,
 * which can release it only once documents has been called.
 */
package t3.utils.impex.core.source;

import java.util.function.Consumer;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import app.utils.connman.ConnectionEnvironment;
import app.utils.document.KeyedDocument;
import t3.utils.convert.DocumentConverter;
import t3.utils.registry.query.QueryBase;

/**
 * The documents that a query reads from a collection of an open connection.
 */
public class DataSession implements TransferSource {
    public final QueryBase query;
    private final ConnectionEnvironment connection;
    private final boolean countDocuments;
    private final boolean longRead;
    /**
     * The default does nothing, so computeSize and documents can report status even when
     * setStatusConsumer was never called.
     */
    private Consumer<String> statusConsumer = status -> {
    };
    private MongoCursor<Document> cursor;

    /**
     * @param countDocuments whether the size is the exact count of the query's documents rather
     *                       than the collection's estimated count
     * @param longRead       whether the cursor is kept open for a read that takes long
     */
    public DataSession(ConnectionEnvironment connection, QueryBase query, boolean countDocuments, boolean longRead) {
        this.connection = connection;
        this.query = query;
        this.countDocuments = countDocuments;
        this.longRead = longRead;
    }

    public MongoClient client() {
        return connection.getClient();
    }

    @Override
    public void setStatusConsumer(Consumer<String> statusConsumer) {
        this.statusConsumer = statusConsumer;
    }

    @Override
    public long computeSize() {
        statusConsumer.accept("Counting the documents of " + getDisplayString() + "...");
        // countDocuments picks the exact count of the query's documents; otherwise the
        // collection's estimated count is used, which ignores the query's filter.
        return countDocuments ? query.count(0) : query.getMongoCollection().estimatedDocumentCount();
    }

    @Override
    public DocumentIterator documents() {
        statusConsumer.accept("Reading " + getDisplayString() + "...");
        query.open(0);
        // configureIterable runs only for a long read, after open and before the iterator is
        // taken, so the cursor comes from the configured iterable.
        if (longRead) {
            query.configureIterable();
        }
        // The cursor is stored in the field rather than a local so that close can reach it.
        cursor = (MongoCursor<Document>) query.getIterable().iterator();
        return new DocumentIterator() {
            private long position;

            @Override
            public boolean hasNext() {
                return cursor.hasNext();
            }

            @Override
            public KeyedDocument next() {
                // The position goes up with every call to next, so after three documents
                // getPosition returns 3.
                position++;
                return DocumentConverter.fromDocument(cursor.next());
            }

            @Override
            public long getPosition() {
                return position;
            }
        };
    }

    @Override
    public String getDisplayString() {
        return query.getDatabase() + "." + query.getCollection();
    }

    @Override
    public void close() {
        // Before documents has run there is no cursor, and close does nothing.
        if (cursor != null) {
            cursor.close();
        }
    }
}
