/*
 * Keeps the history of one MongoDB collection in a SecureStore and compares the documents with it.
 * save reads the snapshots of the newest entry and writes a new entry as running. It then stores a
 * revision of each live document and a snapshot that pairs the document with its earlier version,
 * and finally updates the entry as successful with its document count. compare collects the record
 * ids to check and, except for snapshot comparisons, adds live documents that the entry lacks. run
 * then feeds the ids in batches to the task of the CompareWith value on one worker thread, and
 * gathers the results and the first failure.
 */
package app.history;

import com.mongodb.client.MongoCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.bson.Document;

import app.utils.connman.ActiveConnection;
import secure.store.CryptoException;
import secure.store.SecureStore;
import secure.store.StoreException;
import t3.comparison.CollectionConfig;
import t3.comparison.CompareMode;
import t3.comparison.ComparisonConfig;
import t3.comparison.model.item.TaskItem;
import t3.history.cache.CacheKey;
import t3.history.cache.DocumentCache;
import t3.history.execution.TaskContext;
import t3.history.index.HistoryIndex;
import t3.history.mapping.document.DocumentMapper;
import t3.history.mapping.document.RevisionMapper;
import t3.history.storage.ReadCursor;
import t3.history.storage.model.TaskResult;
import t3.history.storage.model.document.RecordSnapshot;
import t3.history.storage.model.entry.ArchiveRecord;
import t3.history.storage.sqlite.pool.DatabaseLocator;
import t3.utils.NamedThread;

/**
 * The history of one collection in the encrypted local store, one store file for each database
 * of a connection. Saving makes an entry: a revision of every document, and the snapshot of every
 * document (source) with the document at the entry before (target). Comparisons run the history
 * tasks over the records in batches.
 */
public class CollectionHistory {
    /**
     * The number of records for each fetchBatch call in readSnapshot.
     */
    private static final int READ_BATCH = 500;

    private final ActiveConnection connection;
    private final String database;
    private final String collection;
    private final SecureStore store;

    public CollectionHistory(ActiveConnection connection, String database, String collection) throws StoreException {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        // The store is found by connection and database, so all collections of a database share
        // it; the collection is registered on each construction.
        this.store = new SecureStore(new DatabaseLocator(connection, database));
        store.register(collection);
    }

    public SecureStore getStore() {
        return store;
    }

    /**
     * The entries that were saved completely, newest first.
     */
    public List<TaskResult> listEntries() throws StoreException {
        // The list is copied and then reversed from the store's order, so that the first element
        // is the newest; save and HistoryPanel rely on this.
        List<TaskResult> entries = new ArrayList<>(store.listSuccessful(collection));
        Collections.reverse(entries);
        return entries;
    }

    /**
     * Saves the collection's documents as a new entry.
     */
    public TaskResult save() throws StoreException {
        List<TaskResult> entries = listEntries();
        long now = System.currentTimeMillis();
        // The index is the current time, but at least one more than the newest entry's index, so
        // indices keep rising even when the clock stands still or goes back. For example, a newest
        // index of 1000 with now = 995 gives 1001.
        HistoryIndex index = HistoryIndex.of(entries.isEmpty() ? now : Math.max(now, entries.get(0).getIndex().getValue() + 1));
        // With no earlier entry the map is empty, so the target of every snapshot is null.
        Map<Object, RecordSnapshot> before = entries.isEmpty() ? Map.of() : readSnapshot(entries.get(0).getIndex());
        // The entry starts as RUNNING with a count of 0; the same index is updated at the end.
        store.putEntry(collection, new TaskResult(index, now, TaskResult.RUNNING, 0));

        List<ArchiveRecord> revisions = new ArrayList<>();
        List<RecordSnapshot> snapshots = new ArrayList<>();
        // find() without a filter reads every document, and both lists hold the whole collection
        // in memory before anything is written.
        for (Document document : getCollection().find()) {
            Object id = document.get("_id");
            revisions.add(RevisionMapper.toRevision(id, document, index, now));
            RecordSnapshot previous = before.get(id);
            Document parts = new Document(RecordSnapshot.SOURCE, document)
                    .append(RecordSnapshot.TARGET, previous == null ? null : DocumentMapper.toSnapshot(previous).source);
            snapshots.add(new RecordSnapshot(CacheKey.of(id), index, now, parts));
        }
        store.insertDocuments(collection, revisions);
        store.replaceDocuments(collection, snapshots);
        // The count is the number of documents read in this save.
        TaskResult saved = new TaskResult(index, now, TaskResult.SUCCESS, revisions.size());
        store.updateEntry(collection, saved);
        return saved;
    }

    /**
     * Compares the records of the entry. Compared with the latest snapshot or a revision, live
     * documents that the entry lacks are listed too, as only in the target.
     */
    public List<t3.comparison.model.result.TaskResult> compare(CompareWith with, HistoryIndex index) throws StoreException {
        // The source and target sides name the same collection of this connection.
        CollectionConfig side = new CollectionConfig(connection.getConfig().getId(), database, collection);
        ComparisonConfig config = new ComparisonConfig(side, side, true, null, CompareMode.ALL_FIELDS, null, null);
        List<TaskItem> items = new ArrayList<>();
        // REVISION takes its ids from the revisions stored under the entry; the other choices take
        // them from the snapshot keys.
        if (with == CompareWith.REVISION) {
            for (Object revision : store.listItems(collection, index, 0)) {
                items.add(new TaskItem(RevisionMapper.toDocument((ArchiveRecord) revision).get("_id")));
            }
        } else {
            readSnapshot(index).keySet().forEach(id -> items.add(new TaskItem(id)));
        }
        DocumentCache cache = new DocumentCache();
        // For LATEST and REVISION, live documents whose id is not among the entry's ids are
        // appended, and their documents are put into the shared cache.
        if (with != CompareWith.SNAPSHOT) {
            Set<Object> ids = items.stream().map(TaskItem::getRecordId).collect(Collectors.toSet());
            for (Document live : getCollection().find()) {
                Object id = live.get("_id");
                if (!ids.contains(id)) {
                    items.add(new TaskItem(id));
                    cache.put(CacheKey.of(id), null, live);
                }
            }
        }
        return run(with, items, config, cache, index);
    }

    private List<t3.comparison.model.result.TaskResult> run(CompareWith with, List<TaskItem> items, ComparisonConfig config,
            DocumentCache cache, HistoryIndex index) throws StoreException {
        // Tasks add to this list from the worker thread; the calling thread reads it only after
        // the executor has ended.
        List<t3.comparison.model.result.TaskResult> results = Collections.synchronizedList(new ArrayList<>());
        // Only the first failure is kept, through compareAndSet.
        AtomicReference<Exception> failure = new AtomicReference<>();
        // One thread, so the batches finish in order; a failed task interrupts it, which stops the
        // batches after it.
        ExecutorService executor = Executors.newSingleThreadExecutor(task -> new NamedThread(task, "History comparison " + collection));
        // The batches start at offsets 0, batch size, twice the batch size, and so on; with 1200
        // items and a batch size of 500 they start at 0, 500 and 1000.
        for (int start = 0; start < items.size(); start += config.getBatchSize()) {
            executor.execute(with.createTask(new TaskContext(items, start, config, cache, store, index, connection,
                    results::addAll, e -> failure.compareAndSet(null, e))));
        }
        // shutdown accepts no new tasks but lets the queued batches run.
        executor.shutdown();
        try {
            // Waits with no practical limit until the last batch ends.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // If the caller is interrupted, the running tasks are stopped, the interrupt flag is
            // restored and the interruption is rethrown as a StoreException.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            throw new StoreException(e);
        }
        // A failure is reported only after every batch has ended.
        if (failure.get() != null) {
            throw new StoreException(failure.get());
        }
        return results;
    }

    /**
     * The snapshots at the entry, by record id.
     */
    private Map<Object, RecordSnapshot> readSnapshot(HistoryIndex index) throws StoreException {
        // A LinkedHashMap keeps the read order; when an id repeats, the last snapshot read wins.
        Map<Object, RecordSnapshot> snapshots = new LinkedHashMap<>();
        try (ReadCursor cursor = store.openIterator(collection, index)) {
            while (cursor.hasNext()) {
                for (Object read : cursor.fetchBatch(READ_BATCH)) {
                    RecordSnapshot snapshot = (RecordSnapshot) read;
                    snapshots.put(snapshot.getKey().getRecordId(), snapshot);
                }
            }
        } catch (SQLException | CryptoException e) {
            throw new StoreException(e);
        }
        return snapshots;
    }

    /**
     * The collection is looked up again from the connection on each call.
     */
    private MongoCollection<Document> getCollection() {
        return connection.getDatabase(database).getCollection(collection);
    }
}
