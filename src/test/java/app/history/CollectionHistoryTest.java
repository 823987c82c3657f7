package app.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.history.task.RevisionTask;
import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import secure.store.Crypter;
import secure.store.SecureStore;
import stubs.mongo.MongoStandIn;
import t3.comparison.CollectionConfig;
import t3.comparison.CompareMode;
import t3.comparison.ComparisonConfig;
import t3.comparison.model.item.TaskItem;
import t3.comparison.model.result.DocumentPair;
import t3.history.cache.DocumentCache;
import t3.history.execution.TaskContext;
import t3.history.index.HistoryIndex;
import t3.history.mapping.document.DocumentMapper;
import t3.history.mapping.document.RevisionMapper;
import t3.history.storage.model.TaskResult;
import t3.history.storage.sqlite.pool.DatabaseLocator;
import t3.history.storage.sqlite.pool.DatabaseRegistry;
import t3.history.storage.sqlite.pool.PooledDataSource;
import t3.utils.encryption.CryptoEngine;

/**
 * The collection history against the MongoDB stand-in, in a temporary home.
 */
class CollectionHistoryTest {
    /**
     * A static TempDir is created once for the whole class, so every test writes into the same
     * home.
     */
    @TempDir
    static Path home;
    private static MongoStandIn server;
    private static MongoClient client;
    private static ActiveConnection connection;

    @BeforeAll
    static void start() {
        // This is set before anything else runs, so code that reads user.home from here on
        // resolves under the temporary directory.
        System.setProperty("user.home", home.toString());
        CryptoEngine.createDefaultKeyStore();
        // The client connects through getUri rather than a fixed address.
        server = MongoStandIn.start(0);
        client = MongoClients.create(server.getUri());
        ConnectionConfig config = new ConnectionConfig();
        // The random id is part of the HMAC input that names each database's history file, so each
        // run gets fresh file names.
        config.setId(UUID.randomUUID());
        config.setName("local");
        connection = new ActiveConnection(config, client, null, null, false);
    }

    @AfterAll
    static void stop() {
        // Pooled stores are closed before the client and server, so their files are released
        // before the temporary home is removed.
        DatabaseRegistry.closeAll();
        client.close();
        server.close();
    }

    @Test
    void keepsTheHistoryEncryptedInAFileNamedByTheHmacOfConnectionAndDatabase() throws Exception {
        collection("secret-items").insertOne(new Document("_id", 1).append("name", "fountain pen"));
        new CollectionHistory(connection, "vault", "secret-items").save();

        String fileName = new DatabaseLocator(connection, "vault").hashedFileName();
        // The file name is the HMAC of the connection id followed directly by the database name,
        // with no separator.
        assertEquals(new Crypter().hmacMd5Hex(connection.getConfig().getId() + "vault"), fileName);
        Path file = PooledDataSource.historyDir.resolve(fileName + ".db");
        // ISO-8859-1 maps every byte to exactly one char, so contains becomes a raw byte search
        // over the whole file.
        String stored = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("secret-items"));
        assertFalse(stored.contains("fountain pen"));
        // The file still opens as an ordinary SQLite database: only the stored values are hidden,
        // and the registry keys each collection by the HMAC of its name.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
                ResultSet names = db.createStatement().executeQuery("SELECT hmac FROM registry")) {
            assertTrue(names.next());
            assertEquals(new Crypter().hmacMd5Hex("secret-items"), names.getString(1));
        }
    }

    @Test
    void aStoreOpenForSharedUseIsNotGivenExclusivelyAndAnExclusiveOneHoldsOffSharedUseUntilReleased() throws Exception {
        DatabaseRegistry.acquire("shared-store");
        assertTrue(DatabaseRegistry.isOpen("shared-store"));
        // A name that is already held for shared use cannot be handed out exclusively, so the
        // Optional is empty.
        assertTrue(DatabaseRegistry.tryAcquireExclusive("shared-store").isEmpty());
        assertTrue(DatabaseRegistry.tryAcquireExclusive("exclusive-store").isPresent());
        // While exclusive-store is held exclusively, a shared acquire waits 10 ms and then gives
        // up with a TimeoutException.
        assertThrows(TimeoutException.class, () -> DatabaseRegistry.acquireWithTimeout("exclusive-store", 10, TimeUnit.MILLISECONDS));
        // Once the exclusive hold is released, the same timed acquire succeeds.
        DatabaseRegistry.release("exclusive-store");
        assertNotNull(DatabaseRegistry.acquireWithTimeout("exclusive-store", 10, TimeUnit.MILLISECONDS));
    }

    @Test
    void aCollectionOfTheSameNameInTwoDatabasesKeepsItsHistoryInItsOwnStore() throws Exception {
        for (String database : List.of("north", "south")) {
            MongoCollection<Document> notes = client.getDatabase(database).getCollection("notes");
            notes.insertOne(new Document("_id", 1));
            // south gets a second document, so its count is 2 against north's 1, and a store
            // shared by both would show up as a wrong count.
            if (database.equals("south")) {
                notes.insertOne(new Document("_id", 2));
            }
            new CollectionHistory(connection, database, "notes").save();
        }
        // each store file holds its entry under the tables that its own registry names
        for (String database : List.of("north", "south")) {
            Path file = PooledDataSource.historyDir.resolve(new DatabaseLocator(connection, database).hashedFileName() + ".db");
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
                    ResultSet ids = db.createStatement().executeQuery("SELECT name_id FROM registry")) {
                assertTrue(ids.next());
                // The entry table name comes from the registry row, so the query follows whatever
                // table name the store assigned.
                ResultSet entries = db.createStatement().executeQuery("SELECT documents FROM " + ids.getString(1));
                assertTrue(entries.next());
                assertEquals(database.equals("south") ? 2 : 1, entries.getInt(1));
            }
        }
    }

    @Test
    void findsTheRevisionOfEachEntryAndTheLatestSnapshot() throws Exception {
        MongoCollection<Document> tools = collection("tools");
        tools.insertOne(new Document("_id", 1).append("name", "saw"));
        CollectionHistory history = new CollectionHistory(connection, "shop", "tools");
        HistoryIndex first = history.save().getIndex();
        // The second save sees id 1 renamed from saw to axe and a new id 2, giving entries of 1
        // and 2 documents.
        tools.updateOne(Filters.eq("_id", 1), Updates.set("name", "axe"));
        tools.insertOne(new Document("_id", 2).append("name", "file"));
        HistoryIndex second = history.save().getIndex();

        // Entries are listed newest first, so the counts read 2 then 1.
        assertEquals(List.of(2, 1), history.listEntries().stream().map(TaskResult::getDocumentCount).collect(Collectors.toList()));
        SecureStore store = history.getStore();
        assertEquals("saw", RevisionMapper.toDocument(store.fetchFirst("tools", "1", first).orElseThrow()).get("name"));
        assertEquals("axe", RevisionMapper.toDocument(store.fetchFirst("tools", "1", second).orElseThrow()).get("name"));
        assertTrue(store.fetchFirst("tools", "2", first).isEmpty());
        // At the second entry the item pairs the revision saved then (source, axe) with the one
        // before it (target, saw).
        DocumentPair snapshot = DocumentMapper.toSnapshot(store.fetchItem("tools", "1", second).orElseThrow());
        assertEquals("axe", snapshot.source.get("name"));
        assertEquals("saw", snapshot.target.get("name"));
        // Id 2 had no earlier revision, so its target is null.
        assertNull(DocumentMapper.toSnapshot(store.fetchItem("tools", "2", second).orElseThrow()).target);
        assertTrue(store.fetchItem("tools", "1", first).isEmpty());

        // REVISION compares the history at first (source: 1 saw) with the live collection (target:
        // 1 axe, 2 file), so 1 differs in name and 2 exists only in the target.
        assertEquals("[1 Different [name], 2 Only in target []]", describe(history.compare(CompareWith.REVISION, first)));
        tools.deleteOne(Filters.eq("_id", 2));
        // After id 2 is deleted, LATEST compares the history at second (1 axe, 2 file) with the
        // live collection (1 axe), so 1 is Equal and 2 exists only in the source.
        assertEquals("[1 Equal [], 2 Only in source []]", describe(history.compare(CompareWith.LATEST, second)));
        // SNAPSHOT compares the stored pair at second without reading the live collection: 1 is
        // axe against saw, and 2 has no target.
        assertEquals("[1 Different [name], 2 Only in source []]", describe(history.compare(CompareWith.SNAPSHOT, second)));
    }

    @Test
    void aTaskComparesItsBatchOnlyAndFailsOnARecordMissingFromTheHistory() throws Exception {
        collection("pens").insertOne(new Document("_id", 1).append("ink", "blue"));
        CollectionHistory history = new CollectionHistory(connection, "shop", "pens");
        HistoryIndex index = history.save().getIndex();
        CollectionConfig side = new CollectionConfig(connection.getConfig().getId(), "shop", "pens");
        ComparisonConfig config = new ComparisonConfig(side, side, true, null, CompareMode.ALL_FIELDS, null, null);
        // With batch size 1, each task compares only the single item at its start index.
        config.setBatchSize(1);
        List<TaskItem> items = List.of(new TaskItem(1), new TaskItem(9));
        List<Object> outcomes = new ArrayList<>();
        // Each task runs on its own thread, and joining it before starting the next keeps the
        // outcomes in item order.
        for (int start = 0; start < items.size(); start++) {
            Thread worker = new Thread(new RevisionTask(new TaskContext(items, start, config, new DocumentCache(), history.getStore(),
                    index, connection, results -> outcomes.add(describe(results)), e -> outcomes.add(ExceptionUtils.getRootCauseMessage(e)))));
            worker.start();
            worker.join();
        }
        // Item 1 was saved and matches itself; item 9 was never saved, so its task reports an
        // error instead of results.
        assertEquals(List.of("[1 Equal []]", "RuntimeException: No such document with id: 9 in Collection History"), outcomes);
    }

    /**
     * secret-items lives in the vault database and every other collection in shop, matching the
     * databases the tests pass to CollectionHistory.
     */
    private static MongoCollection<Document> collection(String name) {
        return client.getDatabase(name.equals("secret-items") ? "vault" : "shop").getCollection(name);
    }

    /**
     * Each result becomes "id type differences" inside a list string, for example "[1 Different
     * [name]]"; the type is fully qualified because the storage TaskResult is also imported.
     */
    private static String describe(List<t3.comparison.model.result.TaskResult> results) {
        return results.stream().map(r -> r.getRecordId() + " " + r.getType() + " " + r.getDifferences()).collect(Collectors.toList()).toString();
    }
}
