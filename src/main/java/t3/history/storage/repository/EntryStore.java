/*
 * Keeps one row per history entry in a table whose name is the id passed in, with idx as the
 * primary key. clear, insert and deleteBefore create the table first. findAll and update assume it
 * already exists.
 */
package t3.history.storage.repository;

import java.sql.SQLException;
import java.util.List;

import t3.history.index.HistoryIndex;
import t3.history.storage.connection.DbConnection;
import t3.history.storage.model.TaskResult;

/**
 * The entries of a collection's history, in the table named by the collection's name id.
 */
public class EntryStore {
    private final DbConnection connection;

    public EntryStore(DbConnection connection) {
        this.connection = connection;
    }

    /**
     * Lists every table in the database, not only entry tables.
     */
    public List<String> listTables() throws SQLException {
        return connection.listTables();
    }

    /**
     * The entries, oldest first.
     */
    public List<TaskResult> findAll(String id) throws SQLException {
        // The id goes into the SQL text as the table name; only values are bound as parameters.
        return connection.query("SELECT idx, ts, status, documents FROM " + id + " ORDER BY idx",
                row -> new TaskResult(HistoryIndex.of(row.getLong(1)), row.getLong(2), row.getString(3), row.getInt(4)));
    }

    public void clear(String id) throws SQLException {
        createTable(id);
        connection.update("DELETE FROM " + id);
    }

    public void insert(String id, TaskResult result) throws SQLException {
        // idx is the primary key, so inserting an index that is already present fails with a
        // constraint error.
        createTable(id);
        connection.update("INSERT INTO " + id + " (idx, ts, status, documents) VALUES (?, ?, ?, ?)",
                result.getIndex().getValue(), result.getTimestamp(), result.getStatus(), result.getDocumentCount());
    }

    /**
     * Gives the number of rows changed: 1 when an entry has that index, 0 when none does.
     */
    public int update(String id, TaskResult result) throws SQLException {
        return connection.update("UPDATE " + id + " SET ts = ?, status = ?, documents = ? WHERE idx = ?",
                result.getTimestamp(), result.getStatus(), result.getDocumentCount(), result.getIndex().getValue());
    }

    public void deleteBefore(String id, HistoryIndex index) throws SQLException {
        createTable(id);
        // Keeps the entry at the given index and all later ones.
        connection.update("DELETE FROM " + id + " WHERE idx < ?", index.getValue());
    }

    public void drop(String id) throws SQLException {
        connection.update("DROP TABLE IF EXISTS " + id);
    }

    private void createTable(String id) throws SQLException {
        connection.update("CREATE TABLE IF NOT EXISTS " + id + " (idx INTEGER PRIMARY KEY, ts INTEGER NOT NULL, status TEXT NOT NULL, documents INTEGER NOT NULL)");
    }
}
