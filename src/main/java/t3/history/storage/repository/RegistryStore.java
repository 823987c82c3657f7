/*
 * Maps the HMAC of a collection name to a registry row. The row holds a random row id and two
 * generated table ids, one starting with "d" and one with "n". find looks a row up by HMAC, insert
 * registers a new one, rename moves a row to another HMAC, and delete removes a row by its id. The
 * hmac column is UNIQUE, so the database rejects a second row or a rename to an HMAC that is
 * already present.
 */
package t3.history.storage.repository;

import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import t3.history.storage.connection.DbConnection;
import t3.history.storage.model.CollectionRecord;

/**
 * The registered collections, each under the HMAC of its name, with the ids of its tables.
 */
public class RegistryStore {
    private static final String TABLE = "registry";

    private final DbConnection connection;

    public RegistryStore(DbConnection connection) {
        this.connection = connection;
    }

    public void createTable() throws SQLException {
        connection.update("CREATE TABLE IF NOT EXISTS " + TABLE + " (id TEXT PRIMARY KEY, hmac TEXT NOT NULL UNIQUE, document_id TEXT NOT NULL, name_id TEXT NOT NULL)");
    }

    public Optional<CollectionRecord> find(String hmac) throws SQLException {
        return connection.query("SELECT id, document_id, name_id FROM " + TABLE + " WHERE hmac = ?",
                row -> new CollectionRecord(row.getString(1), row.getString(2), row.getString(3)), hmac).stream().findFirst();
    }

    /**
     * Registers a name with new ids; the table ids are plain identifiers ("d..." and "n...").
     */
    public void insert(String hmac) throws SQLException {
        connection.update("INSERT INTO " + TABLE + " (id, hmac, document_id, name_id) VALUES (?, ?, ?, ?)",
                UUID.randomUUID().toString(), hmac, "d" + newId(), "n" + newId());
    }

    /**
     * Checks the table list instead of querying the table, so it answers before createTable has
     * run.
     */
    public boolean exists() throws SQLException {
        return connection.listTables().contains(TABLE);
    }

    public void delete(String id) throws SQLException {
        connection.update("DELETE FROM " + TABLE + " WHERE id = ?", id);
    }

    /**
     * Returns the number of rows changed: 0 when no row has the old HMAC, at most 1 because of the
     * UNIQUE constraint.
     */
    public int rename(String oldHmac, String newHmac) throws SQLException {
        return connection.update("UPDATE " + TABLE + " SET hmac = ? WHERE hmac = ?", newHmac, oldHmac);
    }

    /**
     * A UUID with its dashes removed is 32 hex characters, so an id reads "d" or "n" followed by
     * 32 hex digits.
     */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
