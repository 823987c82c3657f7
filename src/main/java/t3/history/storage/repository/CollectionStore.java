package t3.history.storage.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.history.index.HistoryIndex;
import t3.history.storage.SimpleCursor;
import t3.history.storage.connection.DbConnection;
import t3.history.storage.model.entry.EncryptedEntry;

/**
 * The revisions of a collection's records, each stored at the entry it was saved with, in the
 * table "r" + the collection's document id.
 */
public class CollectionStore {
    private static final String COLUMNS = "idx, what, ts, text";

    private final DbConnection connection;

    public CollectionStore(DbConnection connection) {
        this.connection = connection;
    }

    /**
     * The latest revision of the record at or before the entry.
     */
    public Optional<EncryptedEntry> find(String id, byte[] what, HistoryIndex index) throws SQLException {
        // Creating the table first means a collection with nothing stored yet gives empty rather
        // than an SQL error.
        createTable(id);
        // This takes the nearest revision at or before the index. With revisions at 2, 5 and 9,
        // index 7 gives the one at 5.
        return connection.query("SELECT " + COLUMNS + " FROM " + table(id) + " WHERE what = ? AND idx <= ? ORDER BY idx DESC LIMIT 1",
                CollectionStore::toEntry, what, index.getValue()).stream().findFirst();
    }

    /**
     * The revisions saved with the entry, at most limit of them (all for a limit of zero or less).
     */
    public List<EncryptedEntry> list(String id, HistoryIndex index, int limit) throws SQLException {
        createTable(id);
        // In SQLite LIMIT -1 means no limit. Ordering by rowid keeps insertion order.
        return connection.query("SELECT " + COLUMNS + " FROM " + table(id) + " WHERE idx = ? ORDER BY rowid LIMIT ?",
                CollectionStore::toEntry, index.getValue(), limit > 0 ? limit : -1);
    }

    public void clear(String id) throws SQLException {
        createTable(id);
        connection.update("DELETE FROM " + table(id));
    }

    public int[] insertAll(String id, List<EncryptedEntry> entries) throws SQLException {
        createTable(id);
        List<Object[]> rows = new ArrayList<>();
        for (EncryptedEntry entry : entries) {
            rows.add(new Object[] { entry.getIndex().getValue(), entry.getEncryptedWhat(), entry.getTimestamp(), entry.getEncryptedText() });
        }
        // The batch is one statement per entry, bound in the order of COLUMNS.
        return connection.updateAll("INSERT INTO " + table(id) + " (" + COLUMNS + ") VALUES (?, ?, ?, ?)", rows);
    }

    public void deleteBefore(String id, HistoryIndex index) throws SQLException {
        createTable(id);
        // Revisions at the index itself are kept; only strictly older ones go.
        connection.update("DELETE FROM " + table(id) + " WHERE idx < ?", index.getValue());
    }

    public void drop(String id) throws SQLException {
        // IF EXISTS makes this harmless for a collection that has no table, so the table is not
        // created first.
        connection.update("DROP TABLE IF EXISTS " + table(id));
    }

    /**
     * The revisions saved with the entry, as {@link EncryptedEntry} batches.
     */
    public SimpleCursor openCursor(String id, HistoryIndex index) throws SQLException {
        createTable(id);
        return connection.openCursor("SELECT " + COLUMNS + " FROM " + table(id) + " WHERE idx = ? ORDER BY rowid",
                CollectionStore::toEntry, index.getValue());
    }

    private void createTable(String id) throws SQLException {
        // This runs before each operation; after the first time, IF NOT EXISTS makes it do
        // nothing.
        connection.update("CREATE TABLE IF NOT EXISTS " + table(id) + " (idx INTEGER NOT NULL, what BLOB NOT NULL, ts INTEGER NOT NULL, text BLOB NOT NULL)");
    }

    private static String table(String id) {
        // Table names cannot be bound as parameters, so the id is joined into the SQL.
        return "r" + id;
    }

    private static EncryptedEntry toEntry(ResultSet row) throws SQLException {
        return new EncryptedEntry(HistoryIndex.of(row.getLong(1)), row.getBytes(2), row.getLong(3), row.getBytes(4));
    }
}
