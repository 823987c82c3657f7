/*
 * Stores one key record, made of encrypted key bytes and a salt, in a two-column table.
 * createTable must run before the other statements. insert adds a row without removing earlier
 * ones, so replacing the key means calling deleteAll first.
 */
package t3.history.storage.repository;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import t3.history.storage.connection.DbConnection;
import t3.history.storage.model.StoredKey;

/**
 * The table "ektn" that keeps the history data key.
 */
public class KeyRepository {
    private final DbConnection connection;

    public KeyRepository(DbConnection connection) {
        this.connection = connection;
    }

    public void createTable() throws SQLException {
        connection.update("CREATE TABLE IF NOT EXISTS ektn (k BLOB NOT NULL, s BLOB NOT NULL)");
    }

    public Optional<StoredKey> findKey() throws SQLException {
        // Only the first row is read, and there is no ORDER BY. With several rows, which one comes
        // back is up to the database.
        return connection.query("SELECT k, s FROM ektn LIMIT 1", row -> new StoredKey(row.getBytes(1), row.getBytes(2)))
                .stream().findFirst();
    }

    public List<String> listTables() throws SQLException {
        return connection.listTables();
    }

    public void insert(StoredKey key) throws SQLException {
        connection.update("INSERT INTO ektn (k, s) VALUES (?, ?)", key.getEncryptedKey(), key.getSalt());
    }

    public void deleteAll() throws SQLException {
        connection.update("DELETE FROM ektn");
    }
}
