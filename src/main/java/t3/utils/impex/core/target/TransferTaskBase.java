package t3.utils.impex.core.target;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ClusteredIndexOptions;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.InsertManyOptions;

import app.utils.connman.ActiveConnection;
import app.utils.document.KeyedDocument;
import t3.utils.convert.DocumentConverter;
import t3.utils.export.ExportOptions;
import t3.utils.impex.core.TransferException;

/**
 * A target engine that writes the documents into a collection in batches. Subclasses set the
 * collection up in {@link #copyCollection()}, with the helpers here.
 */
public abstract class TransferTaskBase implements TransferEngine {
    /**
     * Documents are held until this many are ready for one insertMany, which limits both memory
     * and round trips.
     */
    private static final int BATCH_SIZE = 1000;

    private final ActiveConnection target;
    private final String database;
    private final String collection;
    private final List<Document> batch = new ArrayList<>();
    /**
     * The total of refused documents over all batches, reported by getMessage().
     */
    private int failed;

    /**
     * @param options the export options of the job; a collection target has none to apply
     */
    protected TransferTaskBase(ActiveConnection target, String database, String collection, ExportOptions options) {
        this.target = target;
        this.database = database;
        this.collection = collection;
    }

    /**
     * Makes the target collection ready before the first document.
     */
    protected abstract void copyCollection();

    @Override
    public void prepare() throws TransferException {
        try {
            copyCollection();
        } catch (MongoException e) {
            throw new TransferException("The collection " + database + "." + collection + " cannot be prepared: " + e.getMessage(), e);
        }
    }

    @Override
    public void transfer(KeyedDocument document, ProgressListener listener) throws TransferException {
        batch.add(DocumentConverter.toDocument(document));
        // A full batch is written at once, and the rest waits for finish().
        if (batch.size() >= BATCH_SIZE) {
            flush(listener);
        }
    }

    @Override
    public void finish(ProgressListener listener) throws TransferException {
        flush(listener);
    }

    /**
     * Inserts the held documents; those the server refuses (e.g. a duplicate _id) are counted as
     * errors and the others are still written.
     */
    private void flush(ProgressListener listener) throws TransferException {
        // The call is skipped for an empty batch, which the driver does not accept.
        if (batch.isEmpty()) {
            return;
        }
        try {
            // Unordered, so one refused document does not stop the rest of the batch.
            targetCollection().insertMany(batch, new InsertManyOptions().ordered(false));
        } catch (MongoBulkWriteException e) {
            // Only the refused documents are counted; the server has written the others.
            failed += e.getWriteErrors().size();
            listener.onError(e.getWriteErrors().size());
        } catch (MongoException e) {
            // Any other server failure ends the transfer.
            throw new TransferException(e.getMessage(), e);
        } finally {
            // Cleared even when the insert fails, so a batch is never sent twice.
            batch.clear();
        }
    }

    @Override
    public void close() {
        // Documents still held are dropped; only finish() writes them.
        batch.clear();
    }

    @Override
    public String getMessage() {
        return failed == 0 ? null : failed + " documents could not be written to " + database + "." + collection;
    }

    private MongoCollection<Document> targetCollection() {
        return target.getDatabase(database).getCollection(collection);
    }

    protected void dropTarget() {
        targetCollection().drop();
    }

    /**
     * Creates the target collection with the options; a collection that exists already is kept
     * as it is.
     */
    protected void createCollection(CreateCollectionOptions options) {
        MongoDatabase db = target.getDatabase(database);
        // Checking the names first leaves an existing collection and its options unchanged.
        if (!db.listCollectionNames().into(new ArrayList<>()).contains(collection)) {
            db.createCollection(collection, options);
        }
    }

    /**
     * The clustered index of the collection, or null when it has none.
     */
    protected ClusteredIndexOptions clusteredIndexOptions(MongoCollection<Document> source) {
        for (Document index : source.listIndexes()) {
            // Only the clustered index is returned. A missing unique field is read as true, since
            // clustered indexes are unique.
            if (index.getBoolean("clustered", false)) {
                return new ClusteredIndexOptions(index.get("key", Document.class), index.getBoolean("unique", true))
                        .name(index.getString("name"));
            }
        }
        return null;
    }

    /**
     * Creates the indexes of the source on the target with all their options, except the _id and
     * clustered indexes that the collection has of itself.
     */
    protected void copyIndexes(MongoCollection<Document> source) {
        List<Document> indexes = new ArrayList<>();
        for (Document index : source.listIndexes()) {
            if (!"_id_".equals(index.getString("name")) && !index.getBoolean("clustered", false)) {
                // A copy, so the listed index is left as it is.
                Document spec = new Document(index);
                // v and ns belong to the listed source index and are dropped, so the target sets
                // its own.
                spec.remove("v");
                spec.remove("ns");
                indexes.add(spec);
            }
        }
        // No command is sent when there is nothing to create.
        if (!indexes.isEmpty()) {
            // A single command creates all the indexes.
            target.getDatabase(database).runCommand(new Document("createIndexes", collection).append("indexes", indexes));
        }
    }
}
