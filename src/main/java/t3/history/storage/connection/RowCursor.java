/*
 * Wraps a result set opened by DbConnection.openCursor, keeping its statement and connection until
 * close. hasNext reads one row ahead and remembers it. fetchBatch maps rows until the batch is
 * full or the rows run out, and close frees everything.
 */
package t3.history.storage.connection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import t3.history.ThrowingFunction;
import t3.history.storage.DocumentCursor;
import t3.history.storage.SimpleCursor;

/**
 * The rows of an open query, mapped and read in batches; closing it gives its connection back.
 */
public class RowCursor implements SimpleCursor, DocumentCursor {
    private final DbConnection owner;
    private final Connection connection;
    private final PreparedStatement statement;
    private final ResultSet rows;
    private final ThrowingFunction<ResultSet, ?> mapper;
    /**
     * True when rows.next() has already moved onto a row not yet mapped, so repeated hasNext calls
     * skip no rows.
     */
    private boolean ahead;
    private boolean closed;

    RowCursor(DbConnection owner, Connection connection, PreparedStatement statement, ResultSet rows, ThrowingFunction<ResultSet, ?> mapper) {
        this.owner = owner;
        this.connection = connection;
        this.statement = statement;
        this.rows = rows;
        this.mapper = mapper;
    }

    @Override
    public boolean hasNext() throws SQLException {
        if (!ahead && !closed) {
            ahead = rows.next();
        }
        return ahead;
    }

    @Override
    public List fetchBatch(int batch) throws SQLException {
        List<Object> mapped = new ArrayList<>();
        while (mapped.size() < batch && hasNext()) {
            mapped.add(DbConnection.map(mapper, rows));
            ahead = false;
        }
        return mapped;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            rows.close();
            statement.close();
        } finally {
            // release closes the connection only when it is not this thread's transaction
            // connection, so a cursor opened inside DbConnection.call leaves it open.
            owner.release(connection);
        }
    }
}
