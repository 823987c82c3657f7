/*
 * Maps a collection's snapshot table to EncryptedDocument rows through DbConnection, with one
 * table per document id. Every method first ensures the table exists, so a read on a new
 * collection returns nothing rather than failing. The table has no key, so insertAll appends and
 * one record can have snapshots at several indexes; find picks the newest one not after the entry
 * asked for.
 */
package t3.history.storage.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.history.index.HistoryIndex;
import t3.history.storage.DocumentCursor;
import t3.history.storage.connection.DbConnection;
import t3.history.storage.model.document.EncryptedDocument;

/**
 * The snapshot of a collection's records, in the table "s" + the collection's document id;
 * records are looked up by their encrypted external id.
 */
public class DocumentStore {
    private static final String COLUMNS = "type, eid, idx, ts, parts";

    private final DbConnection connection;

    public DocumentStore(DbConnection connection) {
        this.connection = connection;
    }

    /**
     * The latest snapshot of the record at or before the entry.
     */
    public Optional<EncryptedDocument> find(String id, byte[] externalId, HistoryIndex index) throws SQLException {
        createTable(id);
        // eid is compared as raw bytes, so a match needs the same encrypted bytes as were
        // inserted. For example, with rows at idx 3 and 7, asking for index 5 gives the idx 3 row.
        return connection.query("SELECT " + COLUMNS + " FROM " + table(id) + " WHERE eid = ? AND idx <= ? ORDER BY idx DESC LIMIT 1",
                DocumentStore::toDocument, externalId, index.getValue()).stream().findFirst();
    }

    public void clear(String id) throws SQLException {
        createTable(id);
        connection.update("DELETE FROM " + table(id));
    }

    public int insertAll(String id, List<EncryptedDocument> documents) throws SQLException {
        createTable(id);
        List<Object[]> rows = new ArrayList<>();
        for (EncryptedDocument document : documents) {
            rows.add(new Object[] { document.getEncryptedType(), document.getEncryptedExternalId(), document.getIndex().getValue(),
                    document.getTimestamp(), document.getEncryptedParts() });
        }
        // Returns how many rows went into the batch, taken from the length of the per-row counts,
        // not their sum.
        return connection.updateAll("INSERT INTO " + table(id) + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?)", rows).length;
    }

    /**
     * Snapshots at the given index and later ones stay.
     */
    public void deleteBefore(String id, HistoryIndex index) throws SQLException {
        createTable(id);
        connection.update("DELETE FROM " + table(id) + " WHERE idx < ?", index.getValue());
    }

    /**
     * The snapshots at or before the entry, as {@link EncryptedDocument} batches.
     */
    public DocumentCursor openCursor(String id, HistoryIndex index) throws SQLException {
        // A LIMIT of -1 makes SQLite return all rows.
        return openLimitedCursor(id, index, -1);
    }

    public DocumentCursor openLimitedCursor(String id, HistoryIndex index, int limit) throws SQLException {
        createTable(id);
        // Rows come in insertion order (rowid), not by idx, and every snapshot at or before the
        // entry is included, so a record saved at several entries appears once per entry.
        return connection.openCursor("SELECT " + COLUMNS + " FROM " + table(id) + " WHERE idx <= ? ORDER BY rowid LIMIT ?",
                DocumentStore::toDocument, index.getValue(), limit);
    }

    private void createTable(String id) throws SQLException {
        connection.update("CREATE TABLE IF NOT EXISTS " + table(id) + " (type BLOB NOT NULL, eid BLOB NOT NULL, idx INTEGER NOT NULL, ts INTEGER NOT NULL, parts BLOB NOT NULL)");
    }

    private static String table(String id) {
        return "s" + id;
    }

    private static EncryptedDocument toDocument(ResultSet row) throws SQLException {
        return new EncryptedDocument(row.getBytes(1), row.getBytes(2), HistoryIndex.of(row.getLong(3)), row.getLong(4), row.getBytes(5));
    }
}
