/*
 * Provides encrypted, per-name storage on one history database. Each public method first maps a
 * plain name to ids through the registry, then does its work on the shared connection. Names are
 * only ever queried by their HMAC digest from Crypter, and findCollection caches the matching
 * record in a static map scoped by database. Documents and collection records are encrypted field
 * by field on the way in and decoded on the way out, while task results in the name store pass
 * through unchanged. Most methods run inside connection.run or connection.call, then log any
 * failure and wrap it in StoreException.
 */
package secure.store;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.pmw.tinylog.Logger;

import t3.history.ThrowingFunction;
import t3.history.index.HistoryIndex;
import t3.history.cache.CacheKey;
import t3.history.storage.DocumentCursor;
import t3.history.storage.HistoryCursor;
import t3.history.storage.ReadCursor;
import t3.history.storage.SimpleCursor;
import t3.history.storage.sqlite.pool.DatabaseLocator;
import t3.history.storage.sqlite.pool.DatabaseRegistry;
import t3.history.storage.repository.CollectionStore;
import t3.history.storage.repository.DocumentStore;
import t3.history.storage.repository.EntryStore;
import t3.history.storage.repository.RegistryStore;
import t3.history.storage.model.CollectionRecord;
import t3.history.storage.model.TaskResult;
import t3.history.storage.model.entry.ArchiveRecord;
import t3.history.storage.model.entry.EncryptedEntry;
import t3.history.storage.model.document.RecordSnapshot;
import t3.history.storage.model.document.EncryptedDocument;
import t3.history.storage.connection.DbConnection;
import t3.history.storage.connection.Task;
import t3.history.storage.connection.Transactional;

public class SecureStore {
    /**
     * A package-visible connection shared by the four stores below and by every transaction this
     * class starts.
     */
    final DbConnection connection;

    /**
     * Holds the task-result tables, which are addressed by a collection's name id.
     */
    private final EntryStore nameStore;
    /**
     * The collection store and the document store are both addressed by a collection's document
     * id.
     */
    private final CollectionStore collectionStore;
    private final DocumentStore documentStore;
    /**
     * Maps name digests to collection records; the constructor creates its table.
     */
    private final RegistryStore registry;

    /**
     * Static, so shared by every instance in the process; entries are keyed by database and name
     * digest and dropped by rename or delete.
     */
    private static final ConcurrentHashMap idCache = new ConcurrentHashMap<>();

    /**
     * The prefix for idCache keys: the database's hashed file name plus "/", which keeps records
     * of different databases apart in the shared map.
     */
    private final String cacheScope;

    /**
     * Every store builds its own Crypter, and each one loads the same stored key from the key
     * database.
     */
    private final Crypter crypter;

    /**
     * Creates the registry table if it is missing. Any failure, including a failure to load the
     * key, is logged and wrapped as StoreException.
     */
    public SecureStore(DatabaseLocator nameLocator) throws StoreException {
        try {
            var hashedFileName = nameLocator.hashedFileName();
            cacheScope = hashedFileName + "/";
            crypter = new Crypter();
            connection = new DbConnection(DatabaseRegistry.acquire(hashedFileName));
            nameStore = new EntryStore(connection);
            collectionStore = new CollectionStore(connection);
            documentStore = new DocumentStore(connection);
            registry = new RegistryStore(connection);
            connection.run(() -> registry.createTable());
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Works like the first constructor but waits at most the given timeout for the database. A
     * TimeoutException is logged and rethrown unchanged so callers can tell it apart. SQLException
     * and CryptoException are wrapped, and unchecked exceptions pass through unwrapped.
     */
    public SecureStore(DatabaseLocator nameLocator, long timeout, TimeUnit timeUnit) throws TimeoutException, StoreException {
        try {
            var hashedFileName = nameLocator.hashedFileName();
            cacheScope = hashedFileName + "/";
            crypter = new Crypter();
            connection = new DbConnection(DatabaseRegistry.acquireWithTimeout(hashedFileName, timeout, timeUnit));
            nameStore = new EntryStore(connection);
            collectionStore = new CollectionStore(connection);
            documentStore = new DocumentStore(connection);
            registry = new RegistryStore(connection);
            connection.run(() -> registry.createTable());
        } catch (TimeoutException t) {
            Logger.error(t);
            throw t;
        } catch (SQLException | CryptoException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Returns only entries whose status is exactly "success". An unregistered name or a missing
     * entry table gives an empty list rather than an error.
     */
    @Transactional
    public List listSuccessful(String name) throws StoreException {
        try {
            Task task = () -> {
                var results = new ArrayList<>();
                var collectionIdOptional = findNameId(name);
                if (collectionIdOptional.isPresent()) {
                    var collectionId = collectionIdOptional.get();
                    // The name id is compared against the table names, so a match shows that this
                    // collection's entry table exists.
                    var collectionExists = nameStore.listTables().contains(collectionId);
                    if (collectionExists) {
                        var entries = (List<TaskResult>) nameStore.findAll(collectionId);
                        for (var entry : entries) {
                            if ("success".equals(entry.getStatus())) {
                                results.add(entry);
                            }
                        }
                    }
                }
                return results;
            };
            return (List) connection.call(task);
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Finds one document by its what value. The name must be registered; otherwise the
     * RuntimeException below reaches the caller as StoreException.
     */
    @Transactional
    public Optional<RecordSnapshot> fetchItem(String name, String what, HistoryIndex index) throws StoreException {
        try {
            // The what value is encrypted before the transaction and reaches the store only in
            // encrypted form.
            var encryptedWhat =
                    crypter.encrypt(what.getBytes(StandardCharsets.UTF_8));
            Task task = () -> {
                var collectionId = findDocumentId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                return documentStore.find(collectionId, encryptedWhat, index);
            };
            var encryptedRecord = (Optional) connection.call(task);
            // asFunction lets the checked CryptoException from decodeDocument be thrown inside
            // Optional.map; an empty result stays empty.
            return encryptedRecord.map(ThrowingFunction.asFunction(r -> decodeDocument((EncryptedDocument) r)));
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * The raw cursor is opened directly rather than inside connection.call, so ensureOpen runs
     * first. The returned wrapper receives this store together with the raw cursor.
     */
    @Transactional
    public HistoryCursor openCursor(String name, HistoryIndex index) throws StoreException {
        try {
            connection.ensureOpen();
            var collectionId = findDocumentId(name).orElseThrow(() ->
                    new RuntimeException("No collection id for collection name: " + name));
            SimpleCursor holdCursor = collectionStore.openCursor(collectionId, index);
            return new SecureHistoryCursor(this, holdCursor);
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * A limit of -1 means the iterator has no limit.
     */
    @Transactional
    public ReadCursor openIterator(String name, HistoryIndex index) throws StoreException {
        return openLimitedIterator(name, index, -1);
    }

    /**
     * Any limit of zero or less opens an unlimited cursor. For example, a limit of 0 or -1 uses
     * openCursor, while a limit of 10 uses openLimitedCursor.
     */
    @Transactional
    public ReadCursor openLimitedIterator(String name, HistoryIndex index, int limit) throws StoreException {
        try {
            connection.ensureOpen();
            var collectionId = findDocumentId(name).orElseThrow(() ->
                    new RuntimeException("No collection id for collection name: " + name));
            DocumentCursor holdCursor = limit > 0
                    ? documentStore.openLimitedCursor(collectionId, index, limit)
                    : documentStore.openCursor(collectionId, index);
            return new SecureReadCursor(this, holdCursor);
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Works like fetchItem but searches the collection store and decodes the match as an
     * ArchiveRecord.
     */
    @Transactional
    public Optional<ArchiveRecord> fetchFirst(String name, String what, HistoryIndex index) throws StoreException {
        try {
            var encryptedWhat =
                    crypter.encrypt(what.getBytes(StandardCharsets.UTF_8));
            Task task = () -> {
                var collectionId = findDocumentId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                return collectionStore.find(collectionId, encryptedWhat, index);
            };
            var encryptedRecord = (Optional) connection.call(task);
            return encryptedRecord.map(ThrowingFunction.asFunction(r -> decodeEntry((EncryptedEntry) r)));
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Reads the encrypted entries in one transaction and decodes them after it ends. If any one
     * entry fails to decode, the whole call fails with StoreException and no partial list is
     * returned.
     */
    @Transactional
    public List listItems(String name, HistoryIndex index, int limit) throws StoreException {
        try {
            var allEncrypted = (List) connection.call(() -> {
                var collectionId = findDocumentId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                return collectionStore.list(collectionId, index, limit);
            });
            var all = new ArrayList(allEncrypted.size());
            for (var r : allEncrypted) {
                var record = (ArchiveRecord) decodeEntry((EncryptedEntry) r);
                all.add(record);
            }
            return all;
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Empties the collection store table under the document id; the document store and the entry
     * table are left untouched.
     */
    @Transactional
    public void clearCollection(String name) throws StoreException {
        try {
            connection.run(() -> {
                var collectionId = findDocumentId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                collectionStore.clear(collectionId);
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Clears the entry table under the name id rather than removing it; the collection and
     * document stores are not touched.
     */
    @Transactional
    public void dropCollection(String name) throws StoreException {
        try {
            connection.run(() -> {
                var collectionId = findNameId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                nameStore.clear(collectionId);
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Inserts the task result, unencrypted, into the entry table of the registered name.
     */
    @Transactional
    public void putEntry(String name, TaskResult result) throws StoreException {
        try {
            connection.run(() -> {
                var collectionId = findNameId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                nameStore.insert(collectionId, result);
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Every record is encrypted before the transaction starts, outside the try. The returned count
     * is the length of the array that insertAll returns.
     */
    @Transactional
    public int insertDocuments(String collectionName, List documents) throws StoreException {
        var encrypted = (List<EncryptedEntry>) ((List<ArchiveRecord>) documents)
                .stream()
                .map(d -> encodeEntry(d))
                .toList();
        try {
            return (int) connection.call(() -> {
                var collectionId = findDocumentId(collectionName).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + collectionName));
                return collectionStore.insertAll(collectionId, encrypted).length;
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Clear runs before insertAll within the same call, so on success the stored documents are
     * exactly the given list.
     */
    @Transactional
    public int replaceDocuments(String name, List documents) throws StoreException {
        var encrypted = (List<EncryptedDocument>) ((List<RecordSnapshot>) documents)
                .stream()
                .map(d -> encodeDocument(d))
                .toList();
        try {
            return (int) connection.call(() -> {
                var collectionId = findDocumentId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                documentStore.clear(collectionId);
                return documentStore.insertAll(collectionId, encrypted);
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Returns the count that nameStore.update reports for the result.
     */
    @Transactional
    public int updateEntry(String name, TaskResult result) throws StoreException {
        try {
            return (int) connection.call(() -> {
                var collectionId = findNameId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                return nameStore.update(collectionId, result);
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Both ids are resolved before anything is deleted, so an unregistered name deletes nothing.
     * After that, rows before the given index are removed from the collection, document and entry
     * stores.
     */
    @Transactional
    public void dropEverything(String name, HistoryIndex before) throws StoreException {
        try {
            connection.run(() -> {
                var nameCollectionId = findNameId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                var documentCollectionId = findDocumentId(name).orElseThrow(() ->
                        new RuntimeException("No collection id for collection name: " + name));
                collectionStore.deleteBefore(documentCollectionId, before);
                documentStore.deleteBefore(documentCollectionId, before);
                nameStore.deleteBefore(nameCollectionId, before);
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Registering the same name again finds its digest and inserts nothing. Only the HMAC digest
     * goes into the registry.
     */
    @Transactional
    public void register(String name) throws StoreException {
        try {
            String hmacMd5 = crypter.hmacMd5Hex(name);
            connection.run(() -> {
                var known = registry.find(hmacMd5);
                if (known.isEmpty()) {
                    registry.insert(hmacMd5);
                }
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Does nothing when the registry table is missing. Each removal is skipped when its id is
     * absent; for example, a record whose name id is null still has its documents removed.
     */
    @Transactional
    public void deleteAllFor(String name) throws StoreException {
        try {
            connection.run(() -> {
                if (registry.exists()) {
                    var nameNames = findNameId(name);
                    if (nameNames.isPresent()) {
                        nameStore.drop(nameNames.get());
                    }
                    var docNames = findDocumentId(name);
                    if (docNames.isPresent()) {
                        // The document id drops the collection store table and clears the
                        // document store table.
                        collectionStore.drop(docNames.get());
                        documentStore.clear(docNames.get());
                    }
                    var names = findRecord(name);
                    if (names.isPresent()) {
                        // The cached record is removed from idCache after deletion.
                        registry.delete(names.get());
                        idCache.remove(cacheKey(crypter.hmacMd5Hex(name)));
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    /**
     * Renames by digest and returns true only when the registry update touches exactly one row; a
     * missing registry table returns false. On success the old cache entry is dropped, and the new
     * name is cached on its first lookup.
     */
    @Transactional
    public boolean rename(String oldName, String newName) throws StoreException {
        try {
            String oldHmacMd5 = crypter.hmacMd5Hex(oldName);
            String newHmacMd5 = crypter.hmacMd5Hex(newName);
            boolean success = (boolean) connection.call(() -> {
                if (registry.exists()) {
                    return registry.rename(oldHmacMd5, newHmacMd5) == 1;
                } else {
                    return false;
                }
            });
            if (success) {
                idCache.remove(cacheKey(oldHmacMd5));
            }
            return success;
        } catch (Exception e) {
            Logger.error(e);
            throw new StoreException(e);
        }
    }

    private Optional<String> findRecord(String name) throws SQLException {
        // The registry record id, which deleteAllFor uses to delete the record.
        return findCollection(name).map(x -> x.getId());
    }

    private Optional<String> findDocumentId(String name) throws SQLException {
        // The id used for both the collection store and the document store.
        return findCollection(name).map(x -> x.getDocumentId());
    }

    private Optional<String> findNameId(String name) throws SQLException {
        // The id used for the task-result tables in the name store.
        return findCollection(name).map(x -> x.getNameId());
    }

    // Collections are looked up and cached by the HMAC of their name
    private Optional<CollectionRecord> findCollection(String name) throws SQLException {
        // The name is hashed on every call, and the digest is scoped to this database before the
        // cache check.
        var hashed = crypter.hmacMd5Hex(name);
        var key = cacheKey(hashed);
        // A cache hit returns without touching the database. Because the map is static, the entry
        // may have been stored by another instance on the same database.
        if (idCache.containsKey(key)) {
            return Optional.of((CollectionRecord) idCache.get(key));
        }

        var collection = registry.find(hashed);
        // Unknown names are not cached, so every lookup of an unregistered name queries the
        // registry again.
        if (collection.isEmpty()) {
            return Optional.empty();
        }

        var unwrapped = (CollectionRecord) collection.get();
        idCache.put(key, unwrapped);
        return Optional.of(unwrapped);
    }

    private String cacheKey(String hashed) {
        // For example, the scope "h1/" and the digest "ab12" give the key "h1/ab12".
        return cacheScope + hashed;
    }

    private EncryptedEntry encodeEntry(ArchiveRecord record) {
        // The index and timestamp are copied unencrypted; what is encrypted as chars and text as
        // bytes.
        var index = record.getIndex();
        var date = record.getTimestamp();
        var encryptedWhat =
                crypter.encryptChars(record.getWhat().toCharArray());
        var encryptedText =
                crypter.encrypt(record.getText());
        return new EncryptedEntry(index, encryptedWhat, date, encryptedText);
    }

    /**
     * Package-private, so other classes in this package can decode rows. What is read back through
     * decryptToString and text through decrypt.
     */
    ArchiveRecord decodeEntry(EncryptedEntry record) throws CryptoException {
        var index = record.getIndex();
        var date = record.getTimestamp();
        var decryptedWhat =
                crypter.decryptToString(record.getEncryptedWhat());
        var decryptedText =
                crypter.decrypt(record.getEncryptedText());
        return new ArchiveRecord(index, decryptedWhat, date, decryptedText);
    }

    private EncryptedDocument encodeDocument(RecordSnapshot document) {
        // The parts are serialized into one string and encrypted as UTF-8 bytes; the key's type
        // and external id are each encrypted separately as chars.
        var index = document.getIndex();
        var createdTs = document.getTimestamp();
        var serialized = RecordSnapshot.serializeParts(document.getParts())
                .getBytes(StandardCharsets.UTF_8);
        var encryptedSerialized =
                crypter.encrypt(serialized);
        var encryptedType =
                crypter.encryptChars(document.getKey().getType().toString().toCharArray());
        var encryptedExternalId =
                crypter.encryptChars(document.getKey().getExternalId().toCharArray());

        return new EncryptedDocument(encryptedType, encryptedExternalId,
                index, createdTs, encryptedSerialized);
    }

    RecordSnapshot decodeDocument(EncryptedDocument encrypted) throws CryptoException {
        // Decrypts the parts and the type to strings, parses the parts back, and rebuilds the key
        // from the type text with CacheKey.parse.
        var index = encrypted.getIndex();
        var createdTs = encrypted.getTimestamp();
        var encryptedSerialized = encrypted.getEncryptedParts();
        var serialized = crypter.decryptToString(encryptedSerialized);
        var type = crypter.decryptToString(encrypted.getEncryptedType());
        var parts = RecordSnapshot.parseParts(serialized);
        return new RecordSnapshot(CacheKey.parse(type), index, createdTs, parts);
    }
}
